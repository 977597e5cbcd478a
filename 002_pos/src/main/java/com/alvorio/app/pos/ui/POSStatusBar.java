/*
 * Status bar for the point of sale showing how many transaction and log files wait in the upload
 * queue, plus a progress bar for an update. The counts refresh whenever EVENT_UpQueueChanged fires
 * and on refreshAll, which also reapplies the last progress position.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.library.BLPos;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;
import com.alvorio.ui.StatusBarPanel;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvProgressBar;

import java.awt.Color;

import javax.swing.border.EmptyBorder;

public class POSStatusBar extends StatusBarPanel {

    private final JvLabel lblSyncTrnStatus = new JvLabel(this);
    private final JvLabel lblSyncLogStatus = new JvLabel(this);
    private final JvProgressBar pbUpdate = new JvProgressBar(this);
    /**
     * Last position passed to refreshProgress; it starts at 100, the value that keeps the bar
     * hidden.
     */
    private int progressPosition = 100;

    public POSStatusBar(IvHR owner) {
        super(owner);

        initLabel(lblSyncTrnStatus, "font-awesome-\uf071");
        initLabel(lblSyncLogStatus, "font-awesome-\uf071");

        compFromLeft.add(lblSyncTrnStatus);
        compFromLeft.add(lblSyncLogStatus);

        // Inserted at index 1 of the left-aligned components rather than appended after the
        // labels.
        compFromLeft.add(1, pbUpdate);

        add(pbUpdate);
        pbUpdate.setPreferredSize(80, 0);
        pbUpdate.setBorder(new EmptyBorder(5, 5, 5, 5));
        pbUpdate.setMax(100);
        // Split 0 is the filled part that refreshProgress recolours and resizes.
        pbUpdate.addSplit(0, Color.BLUE);

        JvEventDispatcher.addListener("EVENT_UpQueueChanged", new JvEventAdapter(this) {
            @Override
            public void event(Object sender, String eventCode) {
                refreshSyncStatus();
            }
        });
        refreshAll();
    }

    /**
     * Counts the files BLPos.getUpQueueFiles returns for the prefix. With none the label is
     * hidden; with 3 it reads "3 " followed by the message.
     */
    public void refreshSyncStatus(JvLabel lbl, String prefix, String message) {
        if (lbl != null) {
            String[] upqueue = BLPos.getUpQueueFiles(prefix);
            lbl.setVisible(upqueue.length > 0);
            lbl.setText(String.valueOf(upqueue.length) + " " + message);
            forceRepaint();
        }
    }

    public void refreshSyncStatus() {
        refreshSyncStatus(lblSyncTrnStatus, "TRN_", CFG.getLang().Common.UpQueueTRN.getText());
        refreshSyncStatus(lblSyncLogStatus, "LOG_", CFG.getLang().Common.UpQueueLOG.getText());
    }

    /**
     * Position runs on the 0 to 100 scale set by setMax, and the bar shows for any value other
     * than 100. For example, 40 fills split 0 up to 40 in green. The panel repaints only when
     * visibility flips.
     */
    public void refreshProgress(int position) {
        if (pbUpdate != null) {
            progressPosition = position;
            boolean old = pbUpdate.isVisible();
            pbUpdate.setSplit(0, position, JvColor.fromHex("6cc655"));
            pbUpdate.setVisible((position != 100));
            if (old != pbUpdate.isVisible()) {
                forceRepaint();
            }
        }
    }

    @Override
    public void refreshAll() {
        super.refreshAll();
        refreshSyncStatus();
        refreshProgress(progressPosition);
    }

}
