package com.alvorio.library;

import com.alvorio.JvEventAdapter;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.plugin.AccessPointBase;
import com.alvorio.service.dataobject.DOCmd_Upload;
import com.alvorio.ticket.lookup.LkSNUploadType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Counts the passages (rotations) of the access points and reports them to the back office: the
 * counts since the last report are kept on disk (so a restart loses none) and every minute they
 * are queued as one upload (type Rotations) for TransactionUploadTask.
 */
public class RotationsCounter {
    public static final int REPORT_INTERVAL_MS = 60000;

    /** The passages counted per access point since DateFrom. */
    public static class DORotations extends JvDocument {
        public final FtTimestamp DateFrom = new FtTimestamp(this);
        public final FtTimestamp DateTo = new FtTimestamp(this);
        public final FtList<DOAptRotations> AccessPointList = new FtList<>(this, DOAptRotations.class, "AccessPoint");

        public static class DOAptRotations extends JvNode {
            public final FtString AccessPointId = new FtString(this);
            public final FtInteger EntryCount = new FtInteger(this);
            public final FtInteger ExitCount = new FtInteger(this);

            public DOAptRotations(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    private static final DORotations pending = new DORotations();
    /** The last totals seen per access point id: {entries, exits}. */
    private static final Map<String, int[]> lastTotals = new HashMap<>();
    private static Thread reporter = null;

    /** Loads the counts not reported yet and starts counting and reporting (once). */
    public static synchronized void initialize() {
        if (reporter != null)
            return;
        File f = getFile();
        if (f.exists())
            pending.loadFromFile(f.getAbsolutePath());
        JvEventDispatcher.addListener("EVENT_AptChanged", new JvEventAdapter(null) {
            @Override
            public void event(Object sender, String eventCode) {
                if (sender instanceof String)
                    aptChanged((String) sender);
            }
        });
        reporter = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(REPORT_INTERVAL_MS);
                    queueReport();
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable t) {
                    LOG.error(t);
                }
            }
        }, "RotationsCounter");
        reporter.setDaemon(true);
        reporter.start();
    }

    private static File getFile() {
        return new File(CFG.getDir_Cache(), "rotations.xml");
    }

    /** Adds the passages the access point made since its last change. */
    static void aptChanged(String accessPointId) {
        AptContainer cont = AccCtrlManager.getAptContainerById(accessPointId);
        AccessPointBase apt = cont == null ? null : cont.getAptInstance();
        if (apt == null)
            return;
        add(accessPointId, apt.getTotalEntries(), apt.getTotalExits());
    }

    /** Takes the totals of an access point and counts what they grew by. */
    static synchronized void add(String accessPointId, int totalEntries, int totalExits) {
        int[] last = lastTotals.get(accessPointId);
        int dIn = last == null ? totalEntries : Math.max(0, totalEntries - last[0]);
        int dOut = last == null ? totalExits : Math.max(0, totalExits - last[1]);
        lastTotals.put(accessPointId, new int[] {totalEntries, totalExits});
        if (dIn == 0 && dOut == 0)
            return;
        DORotations.DOAptRotations item = null;
        for (DORotations.DOAptRotations r : pending.AccessPointList)
            if (r.AccessPointId.isSameString(accessPointId))
                item = r;
        if (item == null) {
            item = pending.AccessPointList.add();
            item.AccessPointId.setString(accessPointId);
        }
        if (pending.DateFrom.isNull())
            pending.DateFrom.setDate2(JvDate2.now());
        item.EntryCount.inc(dIn);
        item.ExitCount.inc(dOut);
        pending.saveToFile(getFile().getAbsolutePath());
    }

    /** Moves the pending counts into the upload queue. */
    static synchronized void queueReport() {
        if (pending.AccessPointList.isEmpty())
            return;
        pending.DateTo.setDate2(JvDate2.now());
        String uploadId = UUID.randomUUID().toString();
        DOCmd_Upload req = new DOCmd_Upload();
        req.Request.Command.setString("Add");
        req.Request.Add.UploadId.setString(uploadId);
        req.Request.Add.UploadType.setLkValue(LkSNUploadType.Rotations);
        req.Request.Add.MsgRequest.setString(pending.getXMLString());
        String fileName = CFG.getDir_UpQueue() + File.separator + "ROT_" + uploadId.replace("-", "");
        req.saveToFile(fileName + ".tmp", JvDocument.FileFormat.JSON);
        new File(fileName + ".tmp").renameTo(new File(fileName + ".xml"));
        pending.clear();
        pending.saveToFile(getFile().getAbsolutePath());
        JvEventDispatcher.fire(null, TransactionUploadTask.EVENT_UpQueueChanged);
    }
}
