package com.alvorio.library;

import com.alvorio.Application;
import com.alvorio.JvEventAdapter;
import com.alvorio.cl.ENetworkException;
import com.alvorio.cl.EWsException;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.service.dataobject.DOCmd_Upload;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Uploads what waits in the upload queue folder (CFG.getDir_UpQueue(): one DOCmd_Upload per
 * *.xml file, written by the sale and by the rotation counter), oldest first. A file is deleted
 * once the back office accepted it; one it refuses moves to the upqueue-rejected folder. A file the
 * back office refuses for the workstation's clock (timestamp error) stays queued for later. The
 * task wakes on EVENT_UpQueueChanged and otherwise looks every few seconds.
 */
public class TransactionUploadTask extends Thread {
    public static final String EVENT_UpQueueChanged = "EVENT_UpQueueChanged";
    public static final int POLL_INTERVAL_MS = 10000;

    private final Object wakeUp = new Object();

    public TransactionUploadTask() {
        setName("TransactionUploadTask");
        setDaemon(true);
        JvEventDispatcher.addListener(EVENT_UpQueueChanged, new JvEventAdapter(null) {
            @Override
            public void event(Object sender, String eventCode) {
                if (sender != TransactionUploadTask.this)
                    synchronized (wakeUp) {
                        wakeUp.notifyAll();
                    }
            }
        });
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                if (WsBO.isConnected())
                    uploadQueue();
            } catch (Throwable t) {
                LOG.error(t);
            }
            synchronized (wakeUp) {
                try {
                    wakeUp.wait(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The queued files, oldest first. */
    public static File[] getQueueFiles() {
        File[] files = new File(CFG.getDir_UpQueue()).listFiles((dir, name) -> name.endsWith(".xml"));
        if (files == null)
            return new File[0];
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        return files;
    }

    /**
     * Uploads every queued file; stops at the first network failure or timestamp error. Returns how
     * many went up.
     */
    public int uploadQueue() {
        int count = 0;
        for (File f : getQueueFiles()) {
            if (Application.isTerminating())
                break; // a restarted program uploads the queue now
            DOCmd_Upload req = new DOCmd_Upload();
            req.loadFromFile(f.getAbsolutePath());
            try {
                WsBO.upload(req);
                if (!f.delete())
                    f.deleteOnExit();
                count++;
            } catch (ENetworkException e) {
                break;
            } catch (EWsException e) {
                LOG.error(e);
                if (WsBO.isTimestampError())
                    break;
                File rejected = new File(CFG.getDir("upqueue-rejected"), f.getName());
                if (!f.renameTo(rejected))
                    break;
            }
            JvEventDispatcher.fire(this, EVENT_UpQueueChanged);
        }
        return count;
    }
}
