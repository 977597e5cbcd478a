/*
 * Provides a small window for trying a cash drawer plugin by hand, with three buttons and a text
 * area that logs each step. One button opens the drawer through the plugin and records the manual
 * opening with the back office. The other two open and release device communication directly
 * through the native connector, using the plugin's device name. Errors are written into the log
 * instead of being shown in dialogs.
 */
package com.alvorio.app.pos.plugin;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.alvorio.app.pos.plugin.library.VgsDevicesConnector;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvUtils;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

/**
 * Cash drawer test form
 */
public class PlgCdwEpsonTestForm extends JFrame implements ActionListener {

    private TextArea log = new TextArea();
    private Button btnOpenDrawer = new Button("Open drawer");
    private Button btnOpenCdwCom = new Button("Open cash drawer com");
    private Button btnReleaseCdwCom = new Button("Release cash drawer com");
    /**
     * This is the plugin under test; its device name is read on each click, so it reflects the
     * settings loaded at that time.
     */
    private final transient PlgCdwEpson plgCashDrawer;

    /**
     * Create form
     */
    public PlgCdwEpsonTestForm(PlgCdwEpson plgCashDrawer) {
        this.plgCashDrawer = plgCashDrawer;
        setTitle("EPSON Cash drawer test");
        setSize(500, 300);
        setLocationRelativeTo(null);
        // Closing disposes only this window; nothing here releases the plugin's connection.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Controls
        Panel pButtons = new Panel();
        Panel p1 = new Panel();
        p1.setPreferredSize(new Dimension(200, 80));
        // Zero rows with two columns lets the grid grow by rows, so the three buttons fill two
        // rows.
        pButtons.setLayout(new GridLayout(0, 2));
        pButtons.add(btnOpenDrawer);
        btnOpenDrawer.addActionListener(this);
        pButtons.add(btnOpenCdwCom);
        btnOpenCdwCom.addActionListener(this);
        pButtons.add(btnReleaseCdwCom);
        btnReleaseCdwCom.addActionListener(this);
        p1.add(pButtons);
        add(p1, BorderLayout.PAGE_START);
        add(log, BorderLayout.CENTER);
    }

    /**
     * Action
     *
     * @param e
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource().equals(btnOpenDrawer)) {
                log.append("Opening...\n");
                // If the drawer fails to open, the exception skips the back-office record and goes
                // to the outer handler.
                plgCashDrawer.openDrawer();
                // The supervisor account is optional and is passed as null when no supervisor is
                // logged in.
                String supAccountId = CFG.getSupUser() != null ? CFG.getSupUser().AccountId.getString() : null;
                // The workstation's box fiscal date is used when it is set; otherwise the
                // configured fiscal date is used.
                JvDate2 fiscalDate = !CFG.getCurrWorkstation().BoxFiscalDate.isNull() ? CFG.getCurrWorkstation().BoxFiscalDate.getDate2() : CFG.getFiscalDate();
                WsBO.box_CashDrawerManualOpen(CFG.getCurrWorkstation().WorkstationId.getString(), CFG.getCurrUser().AccountId.getString(), supAccountId, fiscalDate);
                log.append("Open done\n");
            } else if (e.getSource().equals(btnOpenCdwCom)) {
                log.append("Opening...\n");
                Pointer pErrorMsg = new Memory(255);
                try {
                    if (VgsDevicesConnector.OPOSPrnOpenCom(plgCashDrawer.getDeviceName(), pErrorMsg)) {
                        log.append("Cash drawer communication opened\n");
                    } else {
                        log.append("Failed to open communication: " + pErrorMsg.getWideString(0) + "\n");
                    }
                } catch (Throwable t) {
                    // The communication buttons catch their own failures and log only the message,
                    // so drawer-button failures are the ones that get the full stack dump below.
                    t.printStackTrace();
                    log.append(JvUtils.getErrorMessage(t));
                }
            } else if (e.getSource().equals(btnReleaseCdwCom)) {
                log.append("Releasing...\n");
                try {
                    VgsDevicesConnector.OPOSPrnReleaseCom(plgCashDrawer.getDeviceName());
                    log.append("Cash drawer released\n");
                } catch (Throwable t) {
                    t.printStackTrace();
                    log.append(JvUtils.getErrorMessage(t));
                }
            }
        } catch (Throwable t) {
            // Logs the exception class, its message and every stack frame, one per line.
            log.append("Error\n");
            log.append(t.getClass().getName() + " - " + t.getMessage() + "\n");
            StackTraceElement[] ele = t.getStackTrace();
            for (StackTraceElement el : ele) {
                log.append(el.toString() + "\n");
            }
        }
    }
}
