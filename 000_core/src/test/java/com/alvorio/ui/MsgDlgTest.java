/*
 * Drives real Swing forms shown over the main window and checks how they answer. The main window
 * is made visible once per class, and its dark layer is hidden after each test. topForm finds an
 * open form among the glass pane's children, buttonsOf collects its buttons in component order,
 * press clicks a button with synthetic mouse events, and flush drains the event queue. Each test
 * opens a form, flushes, presses on the event thread, flushes again, and then checks the listener
 * or action results and that the form has gone.
 */
package com.alvorio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvorio.forms.FrmInput;
import com.alvorio.forms.FrmInputAdapter;
import com.alvorio.forms.FrmMain;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MsgDlg and BoardPopup on the main window: the pressed button reaches the listener, a popup runs
 * the chosen action and asks first when the action requires a confirmation.
 */
public class MsgDlgTest {

    @BeforeClass
    public static void showMainWindow() throws Exception {
        // Made visible on the event thread once for the whole class.
        SwingUtilities.invokeAndWait(() -> FrmMain.getInstance().getWindow().setVisible(true));
    }

    @After
    public void tearDown() throws Exception {
        // Each test then starts without the dark layer left over from the previous one.
        SwingUtilities.invokeAndWait(() -> FrmMain.getInstance().hideDarkLayer());
    }

    /** The buttons (JvAppleBtn) of a form shown on the main window, in order. */
    static List<JvAppleBtn> buttonsOf(Container c) {
        // Depth-first in child order, so index 0 is the first button the form lays out.
        List<JvAppleBtn> result = new ArrayList<>();
        for (Component child : c.getComponents())
            if (child instanceof JvAppleBtn)
                result.add((JvAppleBtn) child);
            else if (child instanceof Container)
                result.addAll(buttonsOf((Container) child));
        return result;
    }

    /** Clicks a button as the user does: press and release in its middle. */
    static void press(JvAppleBtn btn) {
        // Validating first gives the button its laid-out size; without it the width and height
        // could be 0 and the click would land at 0,0.
        FrmMain.getInstance().getWindow().validate();
        long now = System.currentTimeMillis();
        int x = btn.getWidth() / 2;
        int y = btn.getHeight() / 2;
        // A press followed by a release at the same point forms one click; the button-down mask is
        // set only on the press.
        btn.dispatchEvent(new MouseEvent(btn, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        btn.dispatchEvent(new MouseEvent(btn, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** Waits until the Swing queue has run what was posted so far. */
    static void flush() throws Exception {
        // The first call returns once every event posted so far has run. The second also waits for
        // whatever those events posted in turn.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Returns the first glass pane child of the given class, or null once no such form is open.
     */
    static <T extends Component> T topForm(Class<T> cls) {
        Component glass = FrmMain.getInstance().getWindow().getGlassPane();
        for (Component c : ((Container) glass).getComponents())
            if (cls.isInstance(c))
                return cls.cast(c);
        return null;
    }

    @Test
    public void msgDlgAnswersTheListenerWithThePressedButton() throws Exception {
        final MsgDlgBtn btnA = new MsgDlgBtn(null, "A", null);
        final MsgDlgBtn btnB = new MsgDlgBtn(null, "B", null);
        final MsgDlgSyncAdapter answer = new MsgDlgSyncAdapter();
        // opened from a worker thread, as callers do
        Thread t = new Thread(() -> MsgDlg.showDialog(null, "Title", "Message", answer, btnA, btnB));
        t.start();
        t.join();
        flush();
        MsgDlg dlg = topForm(MsgDlg.class);
        List<JvAppleBtn> buttons = buttonsOf(dlg);
        assertEquals(2, buttons.size());
        // Presses the second button, B, which waitForResult then hands back.
        SwingUtilities.invokeAndWait(() -> press(buttons.get(1)));
        assertEquals(btnB, answer.waitForResult());
        flush();
        assertNull("the dialog closes when answered", topForm(MsgDlg.class));
    }

    @Test(timeout = 10000)
    public void syncAdapterWaitsOnTheEventThreadWhileTheDialogIsAnswered() throws Exception {
        final MsgDlgSyncAdapter answer = new MsgDlgSyncAdapter();
        final MsgDlgBtn[] got = new MsgDlgBtn[1];
        // as a detail panel's confirm does: the dialog is shown and waited for on the event thread
        SwingUtilities.invokeAndWait(() -> {
            // The dialog is shown and then waited for on the event thread itself. The press is
            // posted with invokeLater, so the test passes only if waitForResult keeps events
            // running while it waits; the timeout turns a hang into a failure.
            MsgDlg.showDialog(null, "Title", "Message", answer, MsgDlgBtn.btnYes, MsgDlgBtn.btnNo);
            SwingUtilities.invokeLater(() -> press(buttonsOf(topForm(MsgDlg.class)).get(0)));
            got[0] = answer.waitForResult();
        });
        assertEquals(MsgDlgBtn.btnYes, got[0]);
    }

    /** An action that counts its runs. */
    static class CountAction extends JvAction {
        /**
         * Lets the test check that execute ran exactly as many times as expected.
         */
        int runs = 0;

        CountAction(String caption, boolean confirm) {
            super(null);
            setCaption(caption);
            // Actions with this flag make the popup ask first, using the caption followed by "?"
            // as the message.
            setConfirmRequired(confirm);
            setConfirmationMessage(caption + "?");
        }

        @Override
        public void execute(ActionEvent e) {
            runs++;
        }
    }

    @Test
    public void boardPopupRunsTheChosenActionAndAsksWhenRequired() throws Exception {
        final CountAction aPlain = new CountAction("plain", false);
        final CountAction aHidden = new CountAction("hidden", false);
        final CountAction aConfirm = new CountAction("confirm", true);
        // A hidden action must produce no button in the popup.
        aHidden.setVisible(false);

        SwingUtilities.invokeAndWait(() -> BoardPopup.popup((Component) null, aPlain, aHidden, aConfirm));
        List<JvAppleBtn> buttons = buttonsOf(topForm(BoardPopup.class));
        assertEquals("hidden actions get no button", 2, buttons.size());
        SwingUtilities.invokeAndWait(() -> press(buttons.get(0)));
        flush();
        assertEquals(1, aPlain.runs);
        assertNull("the popup closes on a press", topForm(BoardPopup.class));

        // the confirm-required action runs only after Yes
        SwingUtilities.invokeAndWait(() -> BoardPopup.popup((Component) null, aPlain, aConfirm));
        // Index 1 is the confirm action, since the plain action comes first.
        SwingUtilities.invokeAndWait(() -> press(buttonsOf(topForm(BoardPopup.class)).get(1)));
        flush();
        MsgDlg confirm = topForm(MsgDlg.class);
        assertTrue("a confirmation is asked", confirm != null);
        assertEquals(0, aConfirm.runs);
        // The second dialog button is No, so the action must not run.
        SwingUtilities.invokeAndWait(() -> press(buttonsOf(confirm).get(1))); // No
        flush();
        assertEquals(0, aConfirm.runs);

        // A popup with only the confirm action; pressing it and then Yes, the first dialog button,
        // runs it once.
        SwingUtilities.invokeAndWait(() -> BoardPopup.popup((Component) null, aConfirm));
        SwingUtilities.invokeAndWait(() -> press(buttonsOf(topForm(BoardPopup.class)).get(0)));
        flush();
        SwingUtilities.invokeAndWait(() -> press(buttonsOf(topForm(MsgDlg.class)).get(0))); // Yes
        flush();
        assertEquals(1, aConfirm.runs);
    }

    @Test
    public void frmInputAnswersDoneWithTheTextOrAbortedOnce() throws Exception {
        final List<String> answers = new ArrayList<>();
        FrmInputAdapter adapter = new FrmInputAdapter() {
            @Override
            public void done(String text) {
                answers.add("done:" + text);
            }

            @Override
            public void aborted() {
                answers.add("aborted");
            }
        };
        // The initial text "abc" is accepted unchanged with Ok, so done receives "abc".
        FrmInput.execute(null, "Title", "hint", "abc", adapter);
        flush();
        SwingUtilities.invokeAndWait(() -> press(buttonsOf(topForm(FrmInput.class)).get(0))); // Ok
        flush();
        assertNull(topForm(FrmInput.class));

        // Cancel on the second form must call aborted, and the list shows each form answered
        // exactly once.
        FrmInput.execute(null, "Title", null, "xyz", adapter);
        flush();
        SwingUtilities.invokeAndWait(() -> press(buttonsOf(topForm(FrmInput.class)).get(1))); // cancel
        flush();
        assertNull(topForm(FrmInput.class));
        assertEquals("[done:abc, aborted]", answers.toString());
    }
}
