/*
 * Provides a Swing test window for the PlgPrnStimare plugin given to the constructor. Feed sends
 * raw bytes to the plugin and Read RFID fetches media codes from it, while every step is logged
 * through the local logger into a read-only text pane. The constructor attaches the pane's
 * appender to CFG.localLogger, and dispose detaches it. Each action catches any Throwable and
 * hands it to handleError, so a failing device call is logged instead of propagating into the
 * Swing event thread.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRWrapper;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvScrollPane;
import com.alvorio.vcl.JvTextPane;
import com.alvorio.vcl.JvTextPaneAppender;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class PlgPrnStimareTestForm extends JFrame implements IvHR {
    private final transient JvHRWrapper hrWrapper = new JvHRWrapper(this);
    public final JvTextPane textPane = new JvTextPane(this);
    private transient JvTextPaneAppender textPaneAppender;
    /**
     * Plugin under test. Feed and Read RFID call it synchronously on the event thread, so the
     * window does not respond until a device call returns.
     */
    private final transient PlgPrnStimare plgPrinter;
    /**
     * Serves both as the window title and as the source tag of every log line this window writes.
     */
    private final static String testName = "STIMARE Printer test";
    private JButton btnFeed = new JButton(new FeedAction());
    private JButton btnPrint = new JButton(new PrintAction());
    private JButton btnPrintCut = new JButton(new PrintCutAction());
    private JButton btnReadRFID = new JButton(new ReadRFIDAction());

    public PlgPrnStimareTestForm(PlgPrnStimare _plgPrinter) {
        this.plgPrinter = _plgPrinter;
        setTitle(testName);
        setSize(500, 300);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JvComponent pButtons = new JvComponent(this);
        // Zero rows and three columns let the grid add rows as needed, so the four buttons fill a
        // first row of three and a second row of one.
        pButtons.setLayout(new GridLayout(0, 3));
        pButtons.setBorder(new EmptyBorder(6, 4, 4, 4));
        EmptyBorder statusBorder = new EmptyBorder(4, 4, 4, 4);
        MatteBorder separatorBorder = new MatteBorder(1, 1, 0, 1, Color.GRAY);
        // Draws a one-pixel gray line on the top, left and right with no bottom line, and adds
        // 4-pixel padding inside it.
        pButtons.setBorder(new CompoundBorder(separatorBorder, statusBorder));
        pButtons.add(btnFeed);
        pButtons.add(btnPrintCut);
        pButtons.add(btnPrint);
        pButtons.add(btnReadRFID);
        add(pButtons, BorderLayout.PAGE_START);
        textPane.setFont(new Font("Courier New", Font.PLAIN, 14));
        textPane.setEditable(false);
        textPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        JPanel nwrapPanel = new JPanel(new BorderLayout());
        nwrapPanel.add(textPane);
        JvScrollPane scrollPane = new JvScrollPane(this, nwrapPanel);
        add(scrollPane, BorderLayout.CENTER);
        // Local log output goes to the text pane from here on. dispose turns logging off again and
        // removes this appender.
        textPaneAppender = new JvTextPaneAppender(textPane);
        CFG.localLogger.addAppender(textPaneAppender);
        CFG.localLogger.setEnabled(true);
    }

    @Override
    public JvHRWrapper getHRWrapper() {
        return hrWrapper;
    }

    @Override
    public void freeNotification(IvHR obj) {
    }

    @Override
    public void free() {
        // Releases the wrapper's resources only; closing the window and detaching the log appender
        // happen in dispose.
        hrWrapper.destroy();
    }

    @Override
    public void dispose() {
        // This disables CFG.localLogger as a whole, not only its output to this window, and it
        // happens before the appender is removed and the frame is torn down.
        CFG.localLogger.setEnabled(false);
        CFG.localLogger.removeAppender(textPaneAppender);
        super.dispose();
    }

    private class FeedAction extends AbstractAction {
        public FeedAction() {
            super("Feed");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            LOG.localTrace(testName, "Feeding...");
            try {
                // Sends the three ASCII bytes of "<q>" straight to the device through sendRawData;
                // "Feed done" is logged only if that call returns without throwing.
                plgPrinter.sendRawData("<q>".getBytes("US-ASCII"));
                LOG.localTrace(testName, "Feed done");
            } catch (Throwable t) {
                handleError(t);
            }
        }
    }

    private class PrintAction extends AbstractAction {
        public PrintAction() {
            super("Print");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            LOG.localTrace(testName, "Printing...");
            try {
                LOG.localTrace(testName, "Print done");
            } catch (Throwable t) {
                handleError(t);
            }
        }
    }

    private class PrintCutAction extends AbstractAction {
        public PrintCutAction() {
            super("Print and cut");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            LOG.localTrace(testName, "Printing...");
            try {
                LOG.localTrace(testName, "Print end cut done");
            } catch (Throwable t) {
                handleError(t);
            }
        }
    }

    private class ReadRFIDAction extends AbstractAction {
        public ReadRFIDAction() {
            super("Read RFID");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            LOG.localTrace(testName, "Read RFID...");
            try {
                // Each returned code is logged on its own line; an empty array logs only the start
                // and done messages.
                String[] mc = plgPrinter.getMediaCodes();
                for (String uid : mc) {
                    LOG.localTrace(testName, uid);
                }
                LOG.localTrace(testName, "Read RFID done");
            } catch (Throwable t) {
                handleError(t);
            }
        }
    }

    /**
     * Logs the exception class and message, then one error line per stack frame, so the whole
     * trace appears in the pane; nothing is rethrown, so the window stays usable after a failure.
     */
    private void handleError(Throwable t) {
        LOG.localError(testName, t.getClass().getName() + " - " + t.getMessage());
        StackTraceElement[] ele = t.getStackTrace();
        for (StackTraceElement el : ele) {
            LOG.localError(testName, el.toString());
        }
    }
}
