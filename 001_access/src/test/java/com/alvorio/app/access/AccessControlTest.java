/*
 * Starts the access-control program once for the class through Application.main, with a config
 * that points at a local BackOfficeServer. The tests then drive it as a user and as outside
 * devices would: they send media codes to reader sockets, click through preferences and the exit
 * popup on the Swing tree, and act as a TMaster client on port 9945. All tests share this one
 * running program and AccCtrlManager's static state. So tests that read on a gate unlock it first
 * instead of relying on an earlier test, and the test that lowers the validation level restores it
 * in a finally block. The helpers handle event-thread dispatch, socket lines and component search.
 */
package com.alvorio.app.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvorio.Application;
import com.alvorio.app.access.forms.FrmMonitor;
import com.alvorio.app.access.library.AppAccessCtrl;
import com.alvorio.app.access.ui.AptGUI;
import com.alvorio.app.access.ui.LogPanel;
import com.alvorio.app.access.ui.TP_AccCtrlToolbar;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.AccCtrlManager;
import com.alvorio.library.CFG;
import com.alvorio.ui.BoardPopup;
import com.alvorio.ui.TPB_Pref;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.pref.JvPrefEditorComplex;
import com.alvorio.vcl.pref.JvPrefEditorList;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.backoffice.BackOfficeServer;

/**
 * The access-control program started as a user starts it (Application.main with APP=AppAccessCtrl)
 * against the back-office stand-in, with the stand-in access points of workstation ACC1.
 */
public class AccessControlTest {
    /**
     * Under full online validation the answers expected are 1 for GOOD_MEDIA and 201 for
     * UNKNOWN_MEDIA.
     */
    static final String GOOD_MEDIA = "10000100000876600000012";
    static final String UNKNOWN_MEDIA = "UNKNOWN123";

    @BeforeClass
    public static void start() throws Exception {
        // The server starts first so its port can be written into SystemUrl below.
        BackOfficeServer.start(0, BackOfficeServer.defaultSeed());
        File dir = Files.createTempDirectory("access").toFile();
        File config = new File(dir, "config.xml");
        // The config names the server URL, workstation ACC1 and LID 1.
        Files.write(config.toPath(), ("<DOConfig><SystemUrl>http://127.0.0.1:" + BackOfficeServer.getPort()
                + "</SystemUrl><WorkstationAK>ACC1</WorkstationAK><LID>1</LID></DOConfig>").getBytes(StandardCharsets.UTF_8));
        Application.main(new String[] { "APP=AppAccessCtrl", "CONFIG=" + config.getPath(), "LOG=true" });
        // An empty invokeAndWait returns only after the events already queued by startup have run,
        // so the monitor exists before any test looks for it.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @AfterClass
    public static void stop() {
        // The access points are unloaded before the server they were loaded from stops.
        AccCtrlManager.unloadAllApts(null);
        BackOfficeServer.stop();
    }

    @Test
    public void startLoadsTheWorkstationAndShowsTheMonitor() {
        assertEquals("ACC1", CFG.getCurrWorkstation().WorkstationCode.getString());
        assertEquals("Exit", CFG.getLang().Common.Exit.getText());
        assertTrue(FrmMain.getInstance().getMainPanel() instanceof FrmMonitor);
        FrmMonitor monitor = (FrmMonitor) FrmMain.getInstance().getMainPanel();
        // Exactly one log panel and one toolbar are expected inside the monitor.
        assertEquals(1, find(monitor, LogPanel.class).size());
        assertEquals(1, find(monitor, TP_AccCtrlToolbar.class).size());
    }

    @Test
    public void monitorShowsOneTilePerAccessPoint() throws Exception {
        Container monitor = (Container) FrmMain.getInstance().getMainPanel();
        // Two tiles are expected, one for each access point of the workstation.
        assertEquals(2, find(monitor, AptGUI.class).size());
    }

    @Test
    public void readsAreValidatedAndLogged() throws Exception {
        unlockGate2();
        // Gate 1 is unlocked here too, since a TMaster test may have left it locked.
        AccCtrlManager.getAptContainerByLogicalCode("1").getAptInstance().setLocked(false);
        // The first word of the answer line is the result code; codes go to port 9951 as they are
        // and to 9952 with a leading "@".
        assertEquals("1", read(9951, GOOD_MEDIA).split(" ")[0]);
        assertEquals("1", read(9952, "@" + GOOD_MEDIA).split(" ")[0]);
        assertEquals("201", read(9952, "@" + UNKNOWN_MEDIA).split(" ")[0]);
        // Lets the log updates queued on the event thread run before the text is read.
        SwingUtilities.invokeAndWait(() -> { });
        String log = find((Container) FrmMain.getInstance().getMainPanel(), LogPanel.class).get(0).textPane.getText();
        // The log is the assertion message, so a failure prints it.
        assertTrue(log, log.contains(GOOD_MEDIA) && log.contains(UNKNOWN_MEDIA));
    }

    @Test
    public void preferencesSetTheValidationLevel() throws Exception {
        // The read on port 9952 below needs gate 2 unlocked.
        unlockGate2();
        // Validation, Online validation, None (the pick ends the list), then the group's done
        TPB_Pref pref = find((Container) FrmMain.getInstance().getMainPanel(), TPB_Pref.class).get(0);
        // getActivePref is fetched again for each click because each click opens the next editor.
        // The casts name the editor expected at each step.
        click(((JvPrefEditorComplex) pref.getActivePref()).findFieldBean("validation").pField);
        click(((JvPrefEditorComplex) pref.getActivePref()).findFieldBean("online-validate").pField);
        click(((JvPrefEditorList) pref.getActivePref()).findFieldBean("online-val-none").pField);
        // Clicks every showing button with this icon name, closing the levels opened above.
        for (JvAppleBtn b : find((Container) FrmMain.getInstance().getMainPanel(), JvAppleBtn.class))
            if ("font-awesome-\uf053".equals(b.getIconName()) && b.isShowing())
                click(b);
        try {
            assertEquals(AccCtrlManager.OnlineValidationLevel.NoValidation, AccCtrlManager.getOnlineValidationLevel());
            // With no validation the unknown code is accepted, so the answer is 1.
            assertEquals("1", read(9952, "@" + UNKNOWN_MEDIA).split(" ")[0]);
        } finally {
            // Restores Full so the other tests see normal validation.
            AccCtrlManager.setOnlineValidationLevel(AccCtrlManager.OnlineValidationLevel.Full);
        }
    }

    @Test
    public void exitOffersRestartAndSystemExit() throws Exception {
        TP_AccCtrlToolbar toolbar = find((Container) FrmMain.getInstance().getMainPanel(), TP_AccCtrlToolbar.class).get(0);
        JvAppleBtn exit = null;
        // The button is found by its caption, which matches the language text checked in the first
        // test.
        for (JvAppleBtn b : find(toolbar, JvAppleBtn.class))
            if ("Exit".equals(b.getCaption()))
                exit = b;
        assertNotNull(exit);
        click(exit);
        // The popup is searched from the window's root pane, not from the main panel.
        BoardPopup popup = find(FrmMain.getInstance().getWindow().getRootPane(), BoardPopup.class).get(0);
        List<String> captions = new ArrayList<>();
        for (JvAppleBtn b : find(popup, JvAppleBtn.class))
            captions.add(b.getCaption());
        // Expected order: the restart action's caption, then Exit.
        assertEquals(List.of(AppAccessCtrl.aAccCtrlRestart.getCaption(), "Exit"), captions);
        // Closes the popup on the event thread so later tests see the monitor again.
        SwingUtilities.invokeAndWait(BoardPopup::popout);
    }

    @Test
    public void tmasterClientBindsAnAccessPointAndAnswersItsReads() throws Exception {
        try (Socket tm = new Socket("127.0.0.1", 9945)) {
            PrintWriter out = new PrintWriter(tm.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(tm.getInputStream()));
            // An unknown access point code: the reply's first byte is 21, and the byte after it is
            // read and dropped.
            out.print("APT99\n");
            out.flush();
            assertEquals(21, in.read());
            in.read();
            // Binding APT1 answers "SA" ended by CR and leaves gate 1 unlocked.
            out.print("APT1\n");
            out.flush();
            assertEquals("SA", readCR(in));
            assertFalse(AccCtrlManager.getAptContainerByLogicalCode("1").getAptInstance().getLocked());
            String[] answer = new String[1];
            // The read runs on its own thread because its answer waits for this client's reply;
            // the client first receives "#" plus the code.
            Thread reader = new Thread(() -> answer[0] = read(9951, GOOD_MEDIA));
            reader.start();
            assertEquals("#" + GOOD_MEDIA, readCR(in));
            // The reply P001 plus a text makes the reader answer 1 followed by that text.
            out.print("P001Welcome Anna\n");
            out.flush();
            assertEquals("SA", readCR(in));
            // join is bounded at 10 s; after join, answer[0] written by the thread is visible
            // here.
            reader.join(10000);
            assertEquals("1 Welcome Anna", answer[0]);
        }
    }

    @Test
    public void tmasterBindsOnlyFromItsHostAndUnbindsWhenTheConnectionDrops() throws Exception {
        try (Socket other = new Socket()) {
            other.bind(new InetSocketAddress("127.0.0.2", 0));
            other.connect(new InetSocketAddress("127.0.0.1", 9945));
            other.getOutputStream().write("APT1\n".getBytes());
            assertEquals(-1, other.getInputStream().read());
        }
        Socket tm = new Socket("127.0.0.1", 9945);
        tm.getOutputStream().write("APT1\n".getBytes());
        assertEquals("SA", readCR(new BufferedReader(new InputStreamReader(tm.getInputStream()))));
        // SO_LINGER 0 makes close drop the connection with a reset instead of a normal shutdown.
        tm.setSoLinger(true, 0);
        tm.close();
        // Polls every 50 ms, for up to 5 s, until the dropped connection has locked gate 1 again.
        long end = System.currentTimeMillis() + 5000;
        while (!AccCtrlManager.getAptContainerByLogicalCode("1").getAptInstance().getLocked() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue(AccCtrlManager.getAptContainerByLogicalCode("1").getAptInstance().getLocked());
    }

    /** A mouse press and release on the component, as a user's click. */
    private static void click(Component c) throws Exception {
        // Press and release are sent in one event-thread task at (5, 5), with click count 1 and
        // button 1.
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
        // A second empty task lets events posted by the click handlers run before click returns.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Gate 2 (exits controlled, entries closed) starts locked by the TMaster plugin until a client binds it. */
    private static void unlockGate2() {
        AccCtrlManager.getAptContainerByLogicalCode("2").getAptInstance().setLocked(false);
    }

    /**
     * Reads up to CR, which is left out, or up to end of stream, which returns what was read so
     * far.
     */
    private static String readCR(BufferedReader in) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\r' && c >= 0; c = in.read())
            sb.append((char) c);
        return sb.toString();
    }

    /** A media code read on a stand-in access point's reader port; returns its answer line. */
    private static String read(int port, String mediaCode) {
        // One connection per code: println sends the code and a line end, and the first answer
        // line is returned.
        try (Socket s = new Socket("127.0.0.1", port)) {
            new PrintWriter(s.getOutputStream(), true).println(mediaCode);
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        } catch (Exception e) {
            // Unchecked so read can run inside the Runnable lambda of the TMaster test.
            throw new RuntimeException(e);
        }
    }

    /**
     * A depth-first, pre-order walk, so get(0) is the first match in tree order; matching
     * containers are searched too.
     */
    private static <T> List<T> find(Container root, Class<T> cls) {
        List<T> list = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (cls.isInstance(c))
                list.add(cls.cast(c));
            if (c instanceof Container)
                list.addAll(find((Container) c, cls));
        }
        return list;
    }
}
