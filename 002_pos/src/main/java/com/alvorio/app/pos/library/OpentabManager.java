/*
 * Keeps process-wide cached lists of open tabs, waiters and tables for the current workstation's
 * operating area, loaded through WsBO calls. Adding the first listener starts a background
 * OpentabThread. Holding the listeners' write lock, that thread reloads each list once its refresh
 * delay has passed since its last load, and removing the last listener stops it. Callers can also
 * read a list directly, which loads it on first use or when forced. Write operations call WsBO and
 * then zero the timestamps, so the next background pass reloads all three lists, and only open-tab
 * and table reloads notify listeners.
 */
package com.alvorio.app.pos.library;

import com.alvorio.cl.JvHRList;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Account;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ticket.dataobject.DOOpentabRef;
import com.alvorio.ticket.dataobject.DOOpentabTable;
import com.alvorio.ticket.lookup.LkSNOpentabStatus;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class OpentabManager {
	/**
	 * Open tabs and tables are reloaded every 30 s (30*1000 ms), waiters every 15 minutes (900000
	 * ms).
	 */
	private static final int refreshDelayOpentabMSecs = 30*1000;
	private static final int refreshDelayWaiterMSecs  = 15*60*1000;
	private static final int refreshDelayTableMSecs  = 30*1000;
	
	/**
	 * Epoch milliseconds of the last successful load; 0, the initial value or the one set by
	 * invalidateData, makes needUpdateFromDB true on the next pass.
	 */
	private static long lastOpentabListUpdate;
	private static long lastTableListUpdate;
	private static long lastWaiterListUpdate;
	
	/**
	 * Set while a reload is in progress; a caller that loses the compareAndSet waits for the flag
	 * to clear instead of issuing a second request.
	 */
	private static final AtomicBoolean updatingOpentabList = new AtomicBoolean(false);
	private static final AtomicBoolean updatingWaiterList = new AtomicBoolean(false);
	private static final AtomicBoolean updatingTableList = new AtomicBoolean(false);
	
	/**
	 * Its write lock is also what serializes starting and stopping the thread with each background
	 * refresh pass.
	 */
	private static final JvHRList<IOpentabListener> listeners = new JvHRList<IOpentabListener>(null);
	
	private static List<DOOpentabRef> opentabList = null;
	private static List<DOAccountRef> waiterList = null;
	private static List<DOOpentabTable> tableList = null;
	/**
	 * The one refresh thread, or null when there are no listeners; it is only replaced or cleared
	 * under the listeners' write lock.
	 */
	private static OpentabThread thread = null;
	
	public static class OpentabThread extends Thread {
		private boolean terminated = false;
		
		/**
		 * For example, lastUpdate 10000 and now 45000 give 35000, which exceeds 30000, so the list
		 * is reloaded.
		 */
		private static boolean needUpdateFromDB(long refreshDelay, long lastUpdate) {
			long delay = System.currentTimeMillis()-lastUpdate;
			return delay > refreshDelay;
		}
		
		@Override
		public void run() {
			while (!terminated) {
				try {
					try {
						listeners.writeLock();
						try {
							// A thread already stopped and cleared by removeListener, or replaced,
							// sees thread != this and does no work even if its loop has not yet
							// seen terminated.
							if (thread == this) {
								if (needUpdateFromDB(refreshDelayOpentabMSecs, lastOpentabListUpdate)) 
									doUpdateOpentabList();
								
								if (needUpdateFromDB(refreshDelayWaiterMSecs, lastWaiterListUpdate))
									doUpdateWaiterList();
								
								if (needUpdateFromDB(refreshDelayTableMSecs, lastTableListUpdate))
									doUpdateTableList();
							}
						} finally {
							listeners.writeUnlock();
						}
					} catch (Throwable t) {
						LOG.error(t);
						sleep(1000);
					}
					
				} catch (InterruptedException e) {
					terminated = true;
				}
			}
		}

		public boolean isTerminated() {
			return terminated;
		}

		/**
		 * Setting the flag before interrupting means a thread woken from its back-off sleep exits
		 * instead of looping again.
		 */
		public void terminate() {
			terminated = true;
			interrupt();
		}
	}
	
	private OpentabManager() {
		
	}
	
	public static void addListener(IOpentabListener l) {
		listeners.writeLock();
		try {
			listeners.add(l);
			// The thread is started lazily on the first listener and named after its class,
			// "OpentabThread".
			if (thread == null) {
				thread = new OpentabThread();
				thread.setName(thread.getClass().getSimpleName());
				thread.start();
			}
		} finally {
			listeners.writeUnlock();
		}
	}
	
	public static void removeListener(IOpentabListener l) {
		listeners.writeLock();
		try {
			listeners.remove(l);
			// Nulling the field lets the next addListener create a fresh thread, because a
			// terminated one cannot be restarted.
			if (listeners.isEmpty() && thread != null) {
				thread.terminate();
				thread = null;
			}
		} finally {
			listeners.writeUnlock();
		}
	}
	
	//
	// Opentab methods
	//
	private static void doUpdateOpentabList() {
		// If another reload is running, this call polls every 100 ms until it ends and then
		// returns without loading or notifying, leaving opentabList as that reload set it.
		if (!updatingOpentabList.compareAndSet(false, true)) {
			while (updatingOpentabList.get()) {
				JvThreadUtils.sleep(100);
			}
		}
		else {
			try {
				// --- Opentab list refresh ---
				opentabList = WsBO.opentab_LoadOpentabs(null, CFG.getCurrWorkstation().OpAreaId.getString(), null, null, LkSNOpentabStatus.Open).OpenTabList.getItems();
				// The timestamp moves only after a successful load; if the service call throws,
				// finally clears the flag and the exception propagates with the old timestamp
				// kept.
				lastOpentabListUpdate = System.currentTimeMillis();
			} finally {
				updatingOpentabList.set(false);
			}
			// Notification sits outside the try, so it happens only after a successful load and
			// after the flag is cleared.
			for (IOpentabListener l : listeners) {
				l.opentabListRefreshed(opentabList);
			}
		}
	}
	
	public static List<DOOpentabRef> getOpentabList() {
		return getOpentabList(false);
	}
	
	public static List<DOOpentabRef> getOpentabList(boolean forceInvalidate) {
		// A null list means it was never loaded, so the first call loads synchronously on the
		// caller's thread; otherwise the cached list from the last load is returned.
		if (forceInvalidate || opentabList == null) {
			doUpdateOpentabList();
		}
		return opentabList;
	}
	
	//
	// Waiter methods
	//
	private static void doUpdateWaiterList() {
		if (!updatingWaiterList.compareAndSet(false, true)) {
			while (updatingWaiterList.get()) {
				JvThreadUtils.sleep(100);
			}
		}
		else {
			try {
				// Searches accounts listed as waiters for the workstation's operating area, 50
				// records per page; unlike the other two reloads, no listener is told.
				DOCmd_Account reqDO = new DOCmd_Account();
				reqDO.Request.Command.setString("Search");
				reqDO.Request.Search.RecordPerPage.setInt(50);
				reqDO.Request.Search.WaiterByOpAreaId.assign(CFG.getCurrWorkstation().OpAreaId);
				
				waiterList = WsBO.account_Search(reqDO.Request.Search).AccountList.getItems();
				lastWaiterListUpdate = System.currentTimeMillis();
			} finally {
				updatingWaiterList.set(false);
			}
		}
	}
	
	public static List<DOAccountRef> getWaiterList() {
		return getWaiterList(false);
	}
	
	public static List<DOAccountRef> getWaiterList(boolean forceInvalidate) {
		if (forceInvalidate || waiterList == null) {
			doUpdateWaiterList();
		}
		return waiterList;
	}
	
	//
	// Table methods
	//
	private static void doUpdateTableList() {
		if (!updatingTableList.compareAndSet(false, true)) {
			while (updatingTableList.get()) {
				JvThreadUtils.sleep(100);
			}
		}
		else {
			try {
				// --- Table list refresh ---
				tableList = WsBO.opentab_LoadTables(CFG.getCurrWorkstation().OpAreaId.getString()).getItems();
				lastTableListUpdate = System.currentTimeMillis();
			} finally {
				updatingTableList.set(false);
			}
			for (IOpentabListener l : listeners) {
				l.tableListRefreshed(tableList);
			}
		}
	}
	
	public static List<DOOpentabTable> getTableList() {
		return getTableList(false);
	}
	
	public static List<DOOpentabTable> getTableList(boolean forceInvalidate) {
		if (forceInvalidate || tableList == null) {
			doUpdateTableList();
		}
		return tableList;
	}
	
	/**
	 * Only the timestamps are reset, not the cached lists, so getters without forceInvalidate keep
	 * returning the old data until a reload runs.
	 */
	public static void invalidateData() {
		lastOpentabListUpdate = 0;
		lastWaiterListUpdate = 0;
		lastTableListUpdate = 0;
	}
	
	public static void saveOpentab(DOOpentabRef opentab) {
		WsBO.opentab_UpdateOpentab(opentab);
		invalidateData();
	}
	
	public static void removeOpentab(String opentabId) {
		WsBO.opentab_DeleteOpentab(opentabId, CFG.getCurrWorkstation().OpAreaId.getString());
		invalidateData();
	}
	
	public static DOOpentabRef generateOpentab(DOOpentabRef opentab) {
		// An unset PartyNumber is passed as null rather than as a number.
		Integer partyNum = null;
		if (!opentab.PartyNumber.isNull()) 
			partyNum = opentab.PartyNumber.getInt();
		
		DOOpentabRef result = new DOOpentabRef();
		result.assign(WsBO.opentab_GenerateOpentab(CFG.getCurrWorkstation().OpAreaId.getString(), 
				                                   opentab.TableId.getString(), 
				                                   opentab.WaiterId.getString(), 
				                                   partyNum,
				                                   opentab.Owner.getString(),
				                                   opentab.OpentabDesc.getString(),
				                                   opentab.DateTimeFrom.getDate2(),
				                                   opentab.DateTimeTo.getDate2()));
		invalidateData();
		return result;
	}
	
	/**
	 * Searches only the cached list and returns the first match; with no match or no list loaded,
	 * it returns a new empty DOOpentabRef, never null.
	 */
	public static DOOpentabRef getOpentabByTableId(String tableId) {
		DOOpentabRef opentab = new DOOpentabRef();
		if (opentabList != null) {
			for (DOOpentabRef item : opentabList) {
				if (item.TableId.isSameString(tableId)) {
					return item;
				}
			}
		}
		return opentab;
	}
	
	/**
	 * Like getOpentabByTableId: first match in the cached list, otherwise a new empty
	 * DOOpentabTable.
	 */
	public static DOOpentabTable getTableByTableId(String tableId) {
		DOOpentabTable table = new DOOpentabTable();
		if (tableList != null) {
			for (DOOpentabTable item : tableList) {
				if (item.TableId.isSameString(tableId)) {
					return item;
				}
			}
		}
		return table;
	}
	
	/**
	 * Counts cached tables whose status matches one of the given lookups; it returns 0 when the
	 * table list has not been loaded.
	 */
	public static int getTableQuantity(LookupItem... status) {
		int result = 0;
		if (tableList != null) {
			for (DOOpentabTable table : tableList) {
				if (table.TableStatus.isLookup(status))
					result++;
			}
		}
		return result;
	}
	
}
