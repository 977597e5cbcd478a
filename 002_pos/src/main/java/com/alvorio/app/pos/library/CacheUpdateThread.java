/*
 * Runs as a low-priority daemon thread that keeps the local object cache in step with the server.
 * Each cycle runs only while connected and while a user with an account is logged in. It pages
 * through the server's entity changes since the stored sequence, invalidates the matching cached
 * objects and saves the advanced sequence to the config file. It then may download a full store
 * snapshot before waiting for the next cycle. The static flags forceUpdate and forceInit let other
 * code cut that wait short. The updating status is announced through EVENT_StatusChange, and
 * snapshot progress is published as a 0 to 100 percentage.
 */
package com.alvorio.app.pos.library;

import com.alvorio.cl.ENetworkException;
import com.alvorio.cl.EWsException;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.dataobject.DOEnt_EventList;
import com.alvorio.entity.dataobject.DOEntBase;
import com.alvorio.entity.dataobject.DOEnt_Calendar;
import com.alvorio.entity.dataobject.DOEnt_Catalog;
import com.alvorio.entity.dataobject.DOEnt_Category;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.entity.dataobject.DOEnt_Event;
import com.alvorio.entity.dataobject.DOEnt_Mask;
import com.alvorio.entity.dataobject.DOEnt_PerformanceList;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.entity.dataobject.DOEnt_ProductFamily;
import com.alvorio.entity.dataobject.DOEnt_PromoRule;
import com.alvorio.entity.dataobject.DOEnt_PromoRuleList;
import com.alvorio.entity.dataobject.DOEnt_SeatMap;
import com.alvorio.entity.dataobject.DOEnt_Tax;
import com.alvorio.entity.dataobject.DOEnt_Translation;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_EntityChange;
import com.alvorio.service.dataobject.DOCmd_GetStoreSnapshot;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNErrorCode;
import com.alvorio.ticket.lookup.LkSNLogType;

import java.util.HashMap;
import java.util.Map;

/**
 * Endless cycle which updates the local storage following the changes happened on the server
 */
public class CacheUpdateThread extends Thread {

    /**
     * Event code fired through JvEventDispatcher, with this class as sender, each time the
     * updating flag actually changes value.
     */
    public static final String EVENT_StatusChange = "EVENT_StatusChange";

    /**
     * Setting this from another thread ends the current wait between cycles early; run() clears it
     * at the start of each cycle, before fetching changes.
     */
    private static volatile boolean forceUpdate = false;
    /**
     * Starts true, so the first cycle that gets past the connection and user checks downloads the
     * store snapshot whatever date is stored; it also ends the wait between cycles.
     */
    private static volatile boolean forceInit = true;
    private static boolean updating = false;
    /**
     * Checked only at the top of each loop iteration, so terminate() takes effect after the
     * current cycle and its wait finish.
     */
    private volatile boolean terminated = false;
    /**
     * Snapshot download progress in percent; 100 means no download is running, which is also the
     * starting value.
     */
    private static int storeSnapshotPosition = 100;

    public CacheUpdateThread() {
        super();
        // Daemon status means this thread does not keep the JVM alive on its own.
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);
        setName(getClass().getSimpleName());
    }

    public void terminate() {
        terminated = true;
    }

    /**
     * Locks on CFG.Config and rewrites the config file only when the value differs, so calling
     * this after every change item costs nothing when the sequence did not move.
     */
    private void updateCFGLastUpdateSequence(long lastSequence) {
        synchronized (CFG.Config) {
            if (lastSequence != CFG.Config.LastUpdateSequence.getLong()) {
                CFG.Config.LastUpdateSequence.setLong(lastSequence);
                CFG.Config.saveToFile();
            }
        }
    }

    /**
     * Runs when forced or when today's date is after the stored LastStoreSnapshot date. The force
     * flag is cleared before downloading, so after a failure the snapshot is retried only if the
     * date check still holds or forceInit is set again.
     */
    private void initStoreSnapshot() {
        if (forceInit || JvDate2.date().isAfter(CFG.Config.LastStoreSnapshot.getDate2())) {
            setForceInit(false);
            setStoreSnapshotPosition(0);
            try {
                DOCmd_GetStoreSnapshot ans = WsBO.getStoreSnapshot();
                // Maps each cached class to the IDs the server lists for it; as a HashMap, the
                // order in which classes are downloaded is not fixed.
                Map<Class<?>, String[]> map = new HashMap<>();
                map.put(DOEnt_Catalog.class, ans.Answer.CatalogIDs.getArray());
                map.put(DOEnt_Event.class, ans.Answer.EventIDs.getArray());
                map.put(DOEnt_Product.class, ans.Answer.ProductIDs.getArray());
                map.put(DOEnt_PromoRule.class, ans.Answer.PromoRuleIDs.getArray());
                map.put(DOEnt_Mask.class, ans.Answer.MaskIDs.getArray());
                map.put(DOEnt_DocTemplate.class, ans.Answer.DocTemplateIDs.getArray());
                map.put(DOEnt_Calendar.class, ans.Answer.CalendarIDs.getArray());
                map.put(DOEnt_Tax.class, ans.Answer.TaxIDs.getArray());
                int total = 0;
                for (String[] array : map.values()) total += JvArray.size(array);
                int pos = 0;
                for (Map.Entry<Class<?>, String[]> entry : map.entrySet()) {
                    Class<?> clazz = entry.getKey();
                    for (String id : entry.getValue()) {
                        OC.downloadObjectIfNeeded(clazz, id);
                        pos++;
                        // Progress is the share of all IDs handled so far, e.g. 37 of 200 gives
                        // 18.5, rounded to 19. With a total of 0 no ID is handled, so there is no
                        // division.
                        setStoreSnapshotPosition(Math.round((float) pos / total * 100));
                    }
                }
                // The snapshot date is stored only after every download succeeded; an exception
                // skips it, so the date check triggers again next cycle.
                CFG.Config.LastStoreSnapshot.setDate2(JvDate2.now());
                CFG.Config.saveToFile();
            } finally {
                // Reset to 100 even on failure, so the status bar never stays on a partial
                // percentage.
                setStoreSnapshotPosition(100);
            }
        }
    }

    public static int getStoreSnapshotPosition() {
        return storeSnapshotPosition;
    }

    /**
     * The status bar is refreshed only on a real change, so the many equal rounded percentages
     * during a download cause no redraws.
     */
    private static void setStoreSnapshotPosition(int value) {
        if (storeSnapshotPosition != value) {
            storeSnapshotPosition = value;
            if (AppPOS.getStatusBar() != null) {
                AppPOS.getStatusBar().refreshProgress(value);
            }
        }
    }

    public static boolean isForceUpdate() {
        return forceUpdate;
    }

    public static void setForceUpdate(boolean forceUpdate) {
        CacheUpdateThread.forceUpdate = forceUpdate;
    }

    public static boolean isForceInit() {
        return forceInit;
    }

    public static void setForceInit(boolean forceInit) {
        CacheUpdateThread.forceInit = forceInit;
    }

    /**
     * Maps a change's entity type to the cache class to invalidate. For Event and PromoRule a null
     * entity ID selects the list class instead of the single-object class. Unmapped types return
     * null, which run() reports on stderr and skips.
     */
    private static Class<? extends DOEntBase> getObjTypeClass(LookupItem entityType, String entityId) {
        if (LkSNEntityType.Event.equals(entityType)) {
            if (entityId == null) {
                return DOEnt_EventList.class;
            } else {
                return DOEnt_Event.class;
            }
        } else if (LkSNEntityType.Mask.equals(entityType)) {
            return DOEnt_Mask.class;
        } else if (LkSNEntityType.PerfEventMonthList.equals(entityType)) {
            return DOEnt_PerformanceList.class;
        } else if (LkSNEntityType.ProductType.equals(entityType)) {
            return DOEnt_Product.class;
        } else if (LkSNEntityType.ProductFamily.equals(entityType)) {
            return DOEnt_ProductFamily.class;
        } else if (LkSNEntityType.Workstation.equals(entityType)) {
            return DOEnt_Workstation.class;
        } else if (LkSNEntityType.Category.equals(entityType)) {
            return DOEnt_Category.class;
        } else if (LkSNEntityType.DocTemplate.equals(entityType)) {
            return DOEnt_DocTemplate.class;
        } else if (LkSNEntityType.Translation.equals(entityType)) {
            return DOEnt_Translation.class;
        } else if (LkSNEntityType.SeatMap.equals(entityType)) {
            return DOEnt_SeatMap.class;
        } else if (LkSNEntityType.Catalog.equals(entityType)) {
            return DOEnt_Catalog.class;
        } else if (LkSNEntityType.Calendar.equals(entityType)) {
            return DOEnt_Calendar.class;
        } else if (LkSNEntityType.PromoRule.equals(entityType)) {
            if (entityId == null) {
                return DOEnt_PromoRuleList.class;
            } else {
                return DOEnt_PromoRule.class;
            }
        } else if (LkSNEntityType.Tax.equals(entityType)) {
            return DOEnt_Tax.class;
        }
        return null;
    }

    public static boolean isUpdating() {
        return updating;
    }

    /**
     * Listeners are notified only on a real transition, so repeated calls with the same value fire
     * nothing.
     */
    public static void setUpdating(boolean value) {
        if (updating != value) {
            updating = value;
            JvEventDispatcher.fire(CacheUpdateThread.class, EVENT_StatusChange);
        }
    }

    @Override
    public void run() {
        // Waits 2 seconds before the first cycle.
        JvThreadUtils.sleep(2000L);
        while (!terminated) {
            try {
                if (WsBO.isConnected()) {
                    if ((CFG.getCurrUser() != null) && (!CFG.getCurrUser().AccountId.isNull())) {
                        setUpdating(true);
                        try {
                            long lastSequence = CFG.Config.LastUpdateSequence.getLong();
                            // Cleared before the fetch, so a force request that arrives during
                            // this cycle still ends the following wait early instead of being
                            // lost.
                            setForceUpdate(false);
                            // Keeps requesting pages from the last known sequence while the server
                            // reports HasMoreData.
                            for (boolean loop = true; loop; ) {
                                DOCmd_EntityChange ans = WsBO.getEntityChangeList(lastSequence, SnappUtils.POSLocalCacheEntities);
                                loop = ans.Answer.HasMoreData.getBoolean();
                                if (ans.Answer.EntityList.isEmpty() && (!ans.Answer.MostRecentSequence.isNull())) {
                                    lastSequence = Math.min(lastSequence, ans.Answer.MostRecentSequence.getLong());
                                } else {
                                    for (DOCmd_EntityChange.DOAnswer.DOEntity item : ans.Answer.EntityList.getItems()) {
                                        // Each change invalidates the cached object of its class,
                                        // passing whether it was an insert or update.
                                        Class<? extends DOEntBase> clazz = getObjTypeClass(item.EntityType.getLkValue(), item.EntityId.getString());
                                        if (clazz == null) {
                                            System.err.println("CacheUpdateThread: Unknown class for EntityType '" + item.EntityType.getInt() + "' (" + item.EntityType.getLkValue().getDescription() + ")");
                                        } else {
                                            try {
                                                OC.invalidateObj(clazz, item.EntityId.getString(), item.InsertUpdate.getBoolean());
                                            } catch (Throwable t) {
                                                // A RemoteObjectNotFound error is ignored so that
                                                // one missing object does not stop processing. Any
                                                // other error is rethrown, ending this cycle in the
                                                // outer catch.
                                                if (!EWsException.isErrorCode(t, LkSNErrorCode.RemoteObjectNotFound)) {
                                                    JvUtils.rethrow(t);
                                                }
                                            }
                                        }
                                        // Taking the maximum keeps the sequence from moving
                                        // backwards. Saving after every item keeps the progress
                                        // made so far if a later item throws.
                                        lastSequence = Math.max(lastSequence, item.Sequence.getLong());
                                        updateCFGLastUpdateSequence(lastSequence);
                                    }
                                }
                            }
                            // Covers pages with no items, where the sequence is never saved inside
                            // the loop.
                            updateCFGLastUpdateSequence(lastSequence);
                            // The snapshot runs only after the change list has been fully read
                            // without an exception.
                            initStoreSnapshot();
                        } finally {
                            setUpdating(false);
                        }
                    }
                }
            } catch (Throwable t) {
                // Network failures are logged only at debug level; every other throwable is logged
                // as an error, and the loop carries on.
                if (t instanceof ENetworkException) {
                    LOG.debug(LkSNLogType.Software, JvUtils.getStackTrace(t), 0);
                } else {
                    LOG.error(t);
                }
            } finally {
                JvDate2 start = JvDate2.now();
                // Waits EntityChangeRefreshSecs seconds, or 10 if that right is not set. It checks
                // every 100 ms, so setting forceInit or forceUpdate ends the wait within about 100
                // ms.
                int refreshSecs = CFG.getRights().EntityChangeRefreshSecs.isNull() ? 10 : CFG.getRights().EntityChangeRefreshSecs.getInt();
                while ((start.addSecs(refreshSecs).isAfter(JvDate2.now())) && (!forceInit) && (!forceUpdate)) {
                    JvThreadUtils.sleep(100L);
                }
            }
        }
    }
}
