/*
 * Drives the POS session screens as a user would: login and its refusals, reopening a closed box
 * with the starting fund, lock, password change, supervisor login, home, the exit popup, popup
 * scrolling and toolbar editing. All tests share one process and one login state, so each begins
 * with ensureSession or lock to reach a known screen whatever ran before. Helpers type into the
 * showing fields on the Swing thread and click buttons found by caption or icon. Results are read
 * from the window, from CFG and from the back office through WsBO.
 */
package com.alvorio.app.pos;

import static com.alvorio.app.pos.PosUi.button;
import static com.alvorio.app.pos.PosUi.byIcon;
import static com.alvorio.app.pos.PosUi.click;
import static com.alvorio.app.pos.PosUi.find;
import static com.alvorio.app.pos.PosUi.root;
import static com.alvorio.app.pos.PosUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvorio.Application;
import com.alvorio.app.pos.forms.FrmBoxDeposit;
import com.alvorio.app.pos.forms.FrmBoxStartingFund;
import com.alvorio.app.pos.forms.FrmSupervisorLogin;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.ui.ErrorMessagePanel;
import com.alvorio.app.pos.ui.TP_PosMain;
import com.alvorio.app.pos.ui.TP_PosToolbar;
import com.alvorio.app.pos.ui.TP_ShopCart;
import com.alvorio.cl.VgsDef;
import com.alvorio.dataobject.DOToolbar;
import com.alvorio.forms.FrmBoard;
import com.alvorio.forms.FrmMain;
import com.alvorio.forms.FrmSetupLogin;
import com.alvorio.library.BL;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Box;
import com.alvorio.ticket.dataobject.DOBox;
import com.alvorio.ticket.lookup.LkSNBoxDepositType;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardPopup;
import com.alvorio.ui.BtnBase;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.ToolbarGrid;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvShakeThread;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.backoffice.BackOfficeServer;

/**
 * The POS start and session as a user runs them: login, the starting fund,
 * lock, change password, supervisor login, home, exit and restart, and the toolbar edit.
 */
public class PosSessionTest {
    /**
     * Icon name that identifies the confirm buttons of forms and dialogs.
     */
    private static final String OK_ICON = "font-awesome-\uf00c";

    @BeforeClass
    public static void start() throws Exception {
        PosUi.start("");
    }

    @AfterClass
    public static void stop() {
        BackOfficeServer.stop();
    }

    @Test
    public void loginIsRefusedWithTheServersMessageThenBuildsTheBoard() throws Exception {
        // lock leaves an empty login screen whether or not an earlier test left someone logged in.
        lock();
        login("admin", "wrong");
        // The refusal text comes from the server and shows on the login panel itself.
        waitFor("the server's message", () -> texts((Container) mainPanel(), JvLabel.class).contains("Wrong password for admin"));
        // A refused login leaves no current user.
        assertNull(CFG.getCurrUser());
        login("admin", "password");
        waitFor("the board", () -> mainPanel() instanceof FrmBoard);
        Container board = (Container) mainPanel();
        // The board holds exactly one cart, one main panel and one toolbar.
        assertEquals(1, find(board, TP_ShopCart.class).size());
        assertEquals(1, find(board, TP_PosMain.class).size());
        assertEquals(1, find(board, TP_PosToolbar.class).size());
        // containsAll checks the user, workstation and connection labels in any order.
        waitFor("the status bar", () -> texts(AppPOS.getStatusBar(), JvLabel.class).containsAll(List.of("Administrator", "Box office 1", "Connected")));
        // A prompt for the starting fund is confirmed if shown, leaving the board free for the
        // next test.
        confirmStartingFund();
    }

    @Test
    public void aBoxClosedForTheDayIsReopenedWithTheStartingFund() throws Exception {
        ensureSession();
        // The box open for today's fiscal date, kept to compare ids after reopening.
        DOBox old = WsBO.box_getCurrentBox(false, CFG.getFiscalDate());
        // A final close deposit of 0 is saved straight to the back office, so the next login finds
        // the day's box closed.
        DOCmd_Box.DORequest.DOSaveDepositRequest close = new DOCmd_Box.DORequest.DOSaveDepositRequest();
        close.BoxId.assign(old.BoxId);
        close.WorkstationId.assign(CFG.getCurrWorkstation().WorkstationId);
        close.UserAccountId.assign(CFG.getCurrUser().AccountId);
        close.BoxDepositType.setLkValue(LkSNBoxDepositType.FinalClose);
        close.DepositAmount.setMoney(0);
        WsBO.box_SaveDeposit(close);
        lock();
        login("admin", "password");
        // Exactly one message dialog, whose labels carry the reopen question.
        waitFor("the reopen question", () -> find(root(), MsgDlg.class).size() == 1
                && texts(find(root(), MsgDlg.class).get(0), JvLabel.class).toString().contains(CFG.getLang().Box.BoxReopenConfirmMsg.getText()));
        click(button(find(root(), MsgDlg.class).get(0), MsgDlgBtn.btnYes.getCaption()));
        // its supervisor override asks the amount in a form whose footer buttons sit whole inside it
        waitFor("the starting fund prompt", () -> !find(root(), FrmBoxStartingFund.class).isEmpty());
        click(byIcon(find(root(), FrmBoxStartingFund.class).get(0), "font-awesome-\uf007"));
        waitFor("the supervisor login", () -> !find(root(), FrmSupervisorLogin.class).isEmpty());
        enter(find(root(), FrmSupervisorLogin.class).get(0), "admin", "password");
        waitFor("the override form", () -> !find(root(), FrmBoxDeposit.class).isEmpty());
        FrmBoxDeposit frm = find(root(), FrmBoxDeposit.class).get(0);
        // Geometry in the form's coordinates: a button's visible face ends ButtonMargin above its
        // bounds and must not reach the form's bottom inset. A button at y 400, 90 high, with a
        // margin of 5, has its face end at 485, which must be at most the height less the bottom
        // inset.
        for (JvAppleBtn b : find(frm, JvAppleBtn.class)) {
            Rectangle r = SwingUtilities.convertRectangle(b.getParent(), b.getBounds(), frm);
            int faceBottom = r.y + r.height - VgsDef.BoardBtn.ButtonMargin;
            assertTrue("face ends at " + faceBottom + " of " + frm.getHeight(), faceBottom <= frm.getHeight() - frm.getInsets().bottom);
            // The face must also fit inside the button's own parent.
            assertTrue(b.getParent().getHeight() >= b.getY() + b.getHeight() - VgsDef.BoardBtn.ButtonMargin);
        }
        click(byIcon(frm, "font-awesome-\uf00d")); // cancelled, the prompt comes back
        waitFor("the starting fund prompt", () -> !find(root(), FrmBoxStartingFund.class).isEmpty());
        FrmBoxStartingFund prompt = find(root(), FrmBoxStartingFund.class).get(0);
        SwingUtilities.invokeAndWait(() -> find(prompt, JvTouchEdit.class).get(0).setText("7"));
        click(byIcon(prompt, OK_ICON));
        waitFor("the prompt to close", () -> find(root(), FrmBoxStartingFund.class).isEmpty());
        DOBox box = WsBO.box_getCurrentBox(false, CFG.getFiscalDate());
        // Reopening makes a new box rather than reusing the closed one.
        assertNotEquals(old.BoxId.getString(), box.BoxId.getString());
        // The new box's first deposit is the initial fund.
        assertTrue(box.DepositList.getItem(0).BoxDepositType.isLookup(LkSNBoxDepositType.InitialFund));
        assertEquals(10000, box.DepositList.getItem(0).DepositAmount.getMoney());
    }

    @Test
    public void lockShowsTheLoginAndReloginTheSameBoard() throws Exception {
        ensureSession();
        // The board instance before locking, to check that relogin shows the same one rather than
        // a new build.
        Component board = mainPanel();
        click(button(root(), AppPOS.aPOSLock.getCaption()));
        waitFor("the login screen", () -> mainPanel() instanceof FrmSetupLogin);
        assertNull(CFG.getCurrUser());
        login("admin", "password");
        waitFor("the board", () -> mainPanel() instanceof FrmBoard);
        assertSame(board, mainPanel());
        assertEquals("Administrator", CFG.getCurrUser().AccountName.getString());
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() throws Exception {
        // Locks first, so the cashier logs in rather than the session earlier tests left.
        lock();
        login("cashier", "1234");
        waitFor("the board", () -> mainPanel() instanceof FrmBoard);
        confirmStartingFund();
        click(button(root(), AppPOS.aChangePassword.getCaption()));
        waitFor("the change password dialog", () -> changePasswordDialog() != null);
        BoardDialogBase dlg = changePasswordDialog();
        // The dialog's three edits, in order: old password, new password, its repeat.
        List<JvTouchEdit> edits = find(dlg, JvTouchEdit.class);
        SwingUtilities.invokeAndWait(() -> {
            edits.get(0).setText("1234");
            edits.get(1).setText("4321");
            edits.get(2).setText("4321");
        });
        click(byIcon(dlg, OK_ICON));
        waitFor("the dialog to close", () -> changePasswordDialog() == null);
        lock();
        // The old password must now be refused.
        login("cashier", "1234");
        waitFor("the refusal", () -> texts((Container) mainPanel(), JvLabel.class).contains("Wrong password for cashier"));
        login("cashier", "4321");
        waitFor("the board", () -> mainPanel() instanceof FrmBoard);
        assertEquals("cashier", CFG.getCurrUser().UserName.getString());
        // Leaves nobody logged in, so later tests' ensureSession logs in as admin instead of
        // carrying on as cashier.
        lock();
    }

    @Test
    public void supervisorLoginSetsTheSupervisor() throws Exception {
        ensureSession();
        click(button(root(), AppPOS.aSupervisorLogin.getCaption()));
        waitFor("the supervisor login", () -> !find(root(), FrmSupervisorLogin.class).isEmpty());
        FrmSupervisorLogin frm = find(root(), FrmSupervisorLogin.class).get(0);
        enter(frm, "gate", "gate");
        // A user that is not a supervisor is refused, with the message in the form's error panel.
        waitFor("the refusal", () -> texts(frm, ErrorMessagePanel.class).toString().contains("gate is not a supervisor"));
        assertNull(CFG.getSupUser());
        enter(frm, "admin", "password");
        // Both: the supervisor set and the form closed.
        waitFor("the supervisor", () -> CFG.getSupUser() != null && find(root(), FrmSupervisorLogin.class).isEmpty());
        assertEquals("Administrator", CFG.getSupUser().AccountName.getString());
        // Cleared so later tests start with no supervisor.
        CFG.setSupUser(null);

        // the tile keeps its form: shown again, it is whole
        click(button(root(), AppPOS.aSupervisorLogin.getCaption()));
        waitFor("the supervisor login again", () -> !find(root(), FrmSupervisorLogin.class).isEmpty());
        // The same form instance is shown again, and it still has both edits.
        assertSame(frm, find(root(), FrmSupervisorLogin.class).get(0));
        assertEquals(2, find(frm, JvTouchEdit.class).size());
        click(byIcon(frm, "font-awesome-\uf00d"));
        waitFor("the form to close", () -> find(root(), FrmSupervisorLogin.class).isEmpty());
    }

    @Test
    public void homeGoesBackToTheMainBody() throws Exception {
        ensureSession();
        TP_PosMain main = (TP_PosMain) Application.tpMain;
        click(button(root(), AppPOS.aBoxMaintenance.getCaption()));
        // Any body other than tpbPosMain means box maintenance is showing.
        waitFor("box maintenance", () -> main.getActiveBody() != main.tpbPosMain);
        click(byIcon((Container) Application.tpToolbar, "font-awesome-\uf015"));
        waitFor("the main body", () -> main.getActiveBody() == main.tpbPosMain);
    }

    /** Exit and restart end the process (tried by hand); here their popup and the exit confirmation. */
    @Test
    public void exitOffersLockRestartAndExitAndAsksBeforeExiting() throws Exception {
        ensureSession();
        click(byIcon((Container) Application.tpToolbar, "font-awesome-\uf011"));
        BoardPopup popup = find(root(), BoardPopup.class).get(0);
        // Lock, restart and exit, in this order.
        assertEquals(List.of(AppPOS.aPOSLock.getCaption(), AppPOS.aPOSRestart.getCaption(), AppPOS.aPOSExit.getCaption()),
                texts(popup, JvAppleBtn.class));
        // Restart is enabled exactly when the version is not DEBUG.
        assertEquals(!"DEBUG".equals(Application.getVersion()), button(popup, AppPOS.aPOSRestart.getCaption()).isEnabled());
        click(button(popup, AppPOS.aPOSExit.getCaption()));
        waitFor("the confirmation", () -> find(root(), MsgDlg.class).size() == 1);
        // No keeps the process alive; exiting would end the JVM the other tests run in.
        click(button(find(root(), MsgDlg.class).get(0), MsgDlgBtn.btnNo.getCaption()));
        waitFor("the confirmation to close", () -> find(root(), MsgDlg.class).isEmpty());
        // Closes the popup on the Swing thread so the board is left as it was.
        SwingUtilities.invokeAndWait(BoardPopup::popout);
        assertTrue(mainPanel() instanceof FrmBoard);
    }

    @Test
    public void functionsTallerThanTheWindowScrollToTheLast() throws Exception {
        ensureSession();
        click(find(root(), TP_ShopCart.class).get(0).btnSystem);
        click(button(root(), BL.getActionMan().aSystemFunctions.getCaption()));
        waitFor("the functions", () -> find(root(), BoardPopup.class).size() == 1);
        BoardPopup popup = find(root(), BoardPopup.class).get(0);
        List<JvAppleBtn> buttons = find(popup, JvAppleBtn.class);
        JvAppleBtn last = buttons.get(buttons.size() - 1);
        // A wheel rotation of 100 on the last button, far more than the list needs, takes the
        // scroll to its end.
        SwingUtilities.invokeAndWait(() -> last.dispatchEvent(new MouseWheelEvent(last, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
                0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 100)));
        waitFor("the last function whole in the popup", () -> {
            Rectangle r = SwingUtilities.convertRectangle(last.getParent(), last.getBounds(), popup);
            // Whole means full button height with both edges inside the popup.
            return r.height == VgsDef.BoardBtn.ButtonSize && r.y >= 0 && r.y + r.height <= popup.getHeight();
        });
        SwingUtilities.invokeAndWait(BoardPopup::popout);
    }

    @Test
    public void toolbarEditMovesAToolAndTheSavedLayoutComesBack() throws Exception {
        ensureSession();
        click(find(root(), TP_ShopCart.class).get(0).btnSystem);
        // Shake mode is the editing mode in which tiles can be dragged.
        click(button(root(), BL.getActionMan().aSystemShake.getCaption()));
        waitFor("shake mode", JvShakeThread::isShakeMode);
        ToolbarGrid grid = ((TP_PosToolbar) Application.tpToolbar).getToolbar().getToolbarGrid();
        String caption = AppPOS.aSupervisorLogin.getCaption();
        BtnBase tile = (BtnBase) button(grid, caption);
        // Cells as points: x is the column, y the row, as freeCell returns them.
        Point from = grid.getCell(tile);
        Point to = freeCell(grid);
        // Cell pitch in pixels, taken from the x distance between the first two tiles of row 0; it
        // serves rows too, so cells are taken as square.
        int cell = grid.findAt(1, 0).getX() - grid.findAt(0, 0).getX();
        // Press, drag and release run in one Swing task, so no other event runs between them.
        SwingUtilities.invokeAndWait(() -> {
            drag(tile, MouseEvent.MOUSE_PRESSED, 0, 0);
            // Offsets are in pixels: from cell (2,0) to (5,1) with a pitch of 90 the tile is
            // dragged 270 right and 90 down.
            drag(tile, MouseEvent.MOUSE_DRAGGED, (to.x - from.x) * cell, (to.y - from.y) * cell);
            drag(tile, MouseEvent.MOUSE_RELEASED, (to.x - from.x) * cell, (to.y - from.y) * cell);
        });
        assertEquals(to, grid.getCell(tile));
        click(button(root(), CFG.getLang().Common.Save.getText()));
        click(button(root(), CFG.getLang().Common.Workstation.getText()));
        // Shake mode ends once the layout is saved.
        waitFor("the save", () -> !JvShakeThread.isShakeMode());
        lock();
        login("admin", "password");
        waitFor("the board", () -> mainPanel() instanceof FrmBoard);
        // After relogin the layout is read from the rights' toolbar JSON into a new grid, apart
        // from the one on screen.
        DOToolbar saved = new DOToolbar();
        saved.setJSONString(CFG.getRights().POS_ToolbarJSON.getString());
        ToolbarGrid back = new ToolbarGrid(null);
        back.loadToolbar(saved);
        // The saved layout has the tile at the cell it was dragged to.
        assertEquals(caption, back.findAt(to.x, to.y).getCaption());
        back.free();
    }

    // ---- helpers ----

    private static Component mainPanel() {
        return FrmMain.getInstance().getMainPanel();
    }

    /** Logged in (as admin unless someone is) with the board shown and the box open. */
    private static void ensureSession() throws Exception {
        if (CFG.getCurrUser() == null) {
            waitFor("the login screen", () -> mainPanel() instanceof FrmSetupLogin);
            login("admin", "password");
        }
        waitFor("the board", () -> mainPanel() instanceof FrmBoard);
        confirmStartingFund();
    }

    /** Locks the workstation (when someone is logged in) through the lock tile. */
    private static void lock() throws Exception {
        if (CFG.getCurrUser() != null)
            click(button(root(), AppPOS.aPOSLock.getCaption()));
        // Both conditions: the login screen shown and no current user.
        waitFor("the login screen", () -> mainPanel() instanceof FrmSetupLogin && CFG.getCurrUser() == null);
    }

    /** Types user and password in the login screen and presses Login. */
    private static void login(String user, String password) throws Exception {
        // When this is called, the main panel is the login form.
        Container frm = (Container) mainPanel();
        SwingUtilities.invokeAndWait(() -> {
            // The password field gets the password; every other text field gets the user name.
            for (JTextField f : find(frm, JTextField.class))
                f.setText(f instanceof JPasswordField ? password : user);
        });
        click(button(frm, "Login"));
    }

    /** Confirms the starting fund prompt when it is shown. */
    private static void confirmStartingFund() throws Exception {
        // An empty task: invokeAndWait returns only after every event queued before it has run, so
        // a prompt already on its way is showing before the check.
        SwingUtilities.invokeAndWait(() -> { });
        List<FrmBoxStartingFund> prompts = find(root(), FrmBoxStartingFund.class);
        if (!prompts.isEmpty()) {
            click(byIcon(prompts.get(0), OK_ICON));
            waitFor("the prompt to close", () -> find(root(), FrmBoxStartingFund.class).isEmpty());
        }
    }

    private static void enter(FrmSupervisorLogin frm, String user, String password) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The first edit is the user, the second the password.
            find(frm, JvTouchEdit.class).get(0).setText(user);
            find(frm, JvTouchEdit.class).get(1).setText(password);
        });
        click(byIcon(frm, OK_ICON));
    }

    private static BoardDialogBase changePasswordDialog() {
        // Matched by simple class name; null when none is showing, which the waits read as closed.
        for (BoardDialogBase d : find(root(), BoardDialogBase.class))
            if (d.getClass().getSimpleName().equals("FrmChangePassword"))
                return d;
        return null;
    }

    /** The first free cell of the grid, row by row. */
    private static Point freeCell(ToolbarGrid grid) {
        // Row by row, left to right; the first empty cell wins, and a full grid fails the test.
        for (int row = 0; row < grid.getRows(); row++)
            for (int col = 0; col < grid.getCols(); col++)
                if (grid.findAt(col, row) == null)
                    return new Point(col, row);
        throw new AssertionError("no free cell");
    }

    private static void drag(Component c, int id, int dx, int dy) {
        // Left button down at (5,5) plus the offset, so the press lands inside the tile and the
        // drag moves it by exactly dx, dy.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, 5 + dx, 5 + dy, 1, false, MouseEvent.BUTTON1));
    }

    /** The texts (labels, buttons, error panels) of the showing components of a class. */
    private static List<String> texts(Container root, Class<? extends Component> cls) {
        List<String> list = new ArrayList<>();
        // Only JvAppleBtn, ErrorMessagePanel and JvLabel are handled; any other class would fail
        // the JvLabel cast.
        for (Component c : find(root, cls))
            list.add(c instanceof JvAppleBtn ? ((JvAppleBtn) c).getCaption()
                    : c instanceof ErrorMessagePanel ? ((ErrorMessagePanel) c).getText() : ((JvLabel) c).getText());
        return list;
    }
}
