package com.alvorio.app.pos;

import static org.junit.Assert.assertTrue;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmBoxStartingFund;
import com.alvorio.app.pos.forms.FrmManualInputSearch;
import com.alvorio.app.pos.forms.FrmVirtualReceipt;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.ui.TPB_Opentab;
import com.alvorio.app.pos.ui.TPB_PromoRule;
import com.alvorio.app.pos.ui.TP_PosMain;
import com.alvorio.app.pos.ui.TP_ShopCart;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.forms.FrmBoard;
import com.alvorio.forms.FrmMain;
import com.alvorio.forms.FrmSetupLogin;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOSale;
import com.alvorio.ticket.dataobject.DOTransaction;
import com.alvorio.ui.BtnAction;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.TaskPadTabButton;
import com.alvorio.ui.TaskPadToolContainer;
import com.alvorio.ui.TouchGridRow;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvFunctionPanel;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import stubs.backoffice.BackOfficeServer;

/**
 * What the POS tests do as a user: start the POS (Application.main with APP=AppPOS) against the
 * back-office stand-in, find what is on screen, click it, and wait for the screen to follow.
 */
final class PosUi {
    private PosUi() {
    }

    /** Starts the stand-in and the POS of workstation POS1; extraConfig goes into config.xml. */
    static void start(String extraConfig) throws Exception {
        start("POS1", extraConfig);
    }

    /** Starts the stand-in and the POS of the workstation (its AK); extraConfig goes into config.xml. */
    static void start(String workstationAK, String extraConfig) throws Exception {
        BackOfficeServer.start(0, BackOfficeServer.defaultSeed());
        File dir = Files.createTempDirectory("pos").toFile();
        File config = new File(dir, "config.xml");
        Files.write(config.toPath(), ("<DOConfig><SystemUrl>http://127.0.0.1:" + BackOfficeServer.getPort()
                + "</SystemUrl><WorkstationAK>" + workstationAK + "</WorkstationAK><LID>1</LID>" + extraConfig + "</DOConfig>").getBytes(StandardCharsets.UTF_8));
        Application.main(new String[] { "APP=AppPOS", "CONFIG=" + config.getPath() });
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Signs in as admin (password "password") on the login screen and waits for the board. */
    static void loginAsAdmin() throws Exception {
        waitFor("the login screen", () -> FrmMain.getInstance().getMainPanel() instanceof FrmSetupLogin);
        Container frm = (Container) FrmMain.getInstance().getMainPanel();
        SwingUtilities.invokeAndWait(() -> {
            for (JTextField f : find(frm, JTextField.class))
                f.setText(f instanceof JPasswordField ? "password" : "admin");
        });
        clickWhen(() -> button(frm, "Login"));
        waitFor("the board", () -> FrmMain.getInstance().getMainPanel() instanceof FrmBoard);
        listenAfterThePad();
    }

    /** Confirms the starting fund the closed box asks for (its OK) and waits for the cart. */
    static void confirmStartingFund() throws Exception {
        waitFor("the starting fund prompt", () -> !find(root(), FrmBoxStartingFund.class).isEmpty());
        clickWhen(() -> enabledByIcon(find(root(), FrmBoxStartingFund.class).get(0), "font-awesome-\uf00c"));
        waitFor("the cart", () -> SaleFlow.getStepSelection().isActive() && find(root(), FrmBoxStartingFund.class).isEmpty());
        listenAfterThePad();
    }

    /** A mouse press and release on the component, as a user's click. */
    static void click(Component c) throws Exception {
        waitFor("the layout", () -> c.getWidth() > 5 && c.getHeight() > 5); // the click's point is inside
        SwingUtilities.invokeAndWait(() -> press(c));
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Waits until the finder gives a clickable component and clicks it in the same turn of the Swing
     * thread.
     */
    static void clickWhen(Supplier<? extends Component> finder) throws Exception {
        waitFor("something to click", () -> {
            Component c = finder.get();
            if (!clickable(c))
                return false;
            press(c);
            return true;
        });
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Enabled and laid out so that the click's point (5, 5) is inside it. */
    static boolean clickable(Component c) {
        return c != null && c.isEnabled() && c.getWidth() > 5 && c.getHeight() > 5;
    }

    /** A mouse press and release on the component; on the Swing thread. */
    static void press(Component c) {
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
            c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * The checkout tile of the cart shown; where promotions apply to the cart the header has their
     * tile in its place (once the cart's change reached it), and their page the checkout tile.
     */
    static void checkOut() throws Exception {
        Container toolbar = (Container) Application.tpToolbar;
        boolean[] promos = new boolean[1];
        clickWhen(() -> {
            promos[0] = SaleFlow.getShopCart().HasApplicablePromos.getBoolean();
            return enabledByIcon(toolbar, promos[0] ? AppPOS.aPromo.getIconName() : AppPOS.aCheckOut.getIconName());
        });
        if (promos[0])
            clickWhen(() -> Application.tpMain.getActiveBody() instanceof TPB_PromoRule ? enabledByIcon(toolbar, AppPOS.aCheckOut.getIconName()) : null);
    }

    /** The grid row showing this text, or null. */
    static TouchGridRow<?> row(String text) {
        for (TouchGridRow<?> r : find(root(), TouchGridRow.class))
            for (JLabel l : find(r, JLabel.class))
                if (text.equals(l.getText()))
                    return r;
        return null;
    }

    /**
     * Waits for the next sale: the selection step with an empty cart, and its main body back (the
     * body swap is queued when the sale flow tells the step change, once the step is active, and a
     * body set before it would be replaced).
     */
    static void waitForNewSale() throws Exception {
        waitFor("a new sale", () -> selectionTold && SaleFlow.getShopCart().Items.isEmpty()
                && Application.tpMain.getActiveBody() instanceof TP_PosMain.TPB_PosMain);
    }

    /** Whether the last step change told is the active selection step's; heard after the POS main pad's. */
    private static volatile boolean selectionTold;
    private static final JvEventDispatcher.Listener STEP_TOLD = (sender, code) ->
            selectionTold = sender == SaleFlow.getStepSelection() && SaleFlow.getStepSelection().isActive();

    /** Listens to the step changes after the POS main pad, which the login builds. */
    private static void listenAfterThePad() {
        JvEventDispatcher.removeListener(STEP_TOLD);
        selectionTold = SaleFlow.getStepSelection().isActive();
        JvEventDispatcher.addListener(SaleFlow.EVENT_StepChanged, STEP_TOLD);
    }

    /** Waits (up to 20 s) until the condition, checked on the Swing thread, holds. */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        boolean[] ok = new boolean[1];
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            SwingUtilities.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
            if (ok[0])
                return;
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /**
     * Waits as waitFor does, passing the tab step met on the way (open tabs are allowed on POS1) as
     * a user does: its confirm goes on without a tab.
     */
    static void pastTab(String what, BooleanSupplier condition) throws Exception {
        pastTab(what, condition, "font-awesome-\uf00c");
    }

    /** As pastTab, going back to the cart: the tab step's cancel. */
    static void backPastTab(String what, BooleanSupplier condition) throws Exception {
        pastTab(what, condition, "font-awesome-\uf00d");
    }

    private static void pastTab(String what, BooleanSupplier condition, String iconName) throws Exception {
        waitFor(what, () -> {
            if (!SaleFlow.getStepOpentab().isActive())
                return condition.getAsBoolean();
            if (Application.tpMain.getActiveBody() instanceof TPB_Opentab) // its tools: confirm and cancel
                for (TaskPadToolContainer t : ((TPB_Opentab) Application.tpMain.getActiveBody()).getActiveChildToolBar().getTools())
                    if (t.getComponent() instanceof JvAppleBtn && iconName.equals(((JvAppleBtn) t.getComponent()).getIconName())
                            && clickable(t.getComponent()) && t.getComponent().isShowing())
                        press(t.getComponent());
            return false;
        });
    }

    /** Waits for the message that reads text and answers it with the button of this caption. */
    static void answer(String text, String caption) throws Exception {
        clickWhen(() -> message(text) == null ? null : button(message(text), caption));
    }

    /** The showing message whose text holds text, or null. */
    static MsgDlg message(String text) {
        for (MsgDlg d : find(root(), MsgDlg.class))
            for (JvLabel l : find(d, JvLabel.class))
                if (l.getText() != null && l.getText().contains(text))
                    return d;
        return null;
    }

    /** The main window's root pane: the board, the dialogs and popups shown over it. */
    static Container root() {
        return FrmMain.getInstance().getWindow().getRootPane();
    }

    /** Opens the system functions (system button, Functions) and clicks the one with the caption. */
    static void systemFunction(String caption) throws Exception {
        click(find(root(), TP_ShopCart.class).get(0).btnSystem);
        click(button(root(), CFG.getLang().System.Functions.getText()));
        waitFor(caption, () -> button(root(), caption) != null && button(root(), caption).isEnabled());
        click(button(root(), caption));
    }

    /** The showing button with this caption under root, or null. */
    static JvAppleBtn button(Container root, String caption) {
        for (JvAppleBtn b : find(root, JvAppleBtn.class))
            if (b.isShowing() && caption.equals(b.getCaption()))
                return b;
        return null;
    }

    /** The showing components of a class under root. */
    static <T> List<T> find(Container root, Class<T> cls) {
        List<T> list = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (cls.isInstance(c) && c.isShowing())
                list.add(cls.cast(c));
            if (c instanceof Container)
                list.addAll(find((Container) c, cls));
        }
        return list;
    }

    /** The showing button with this icon, or null. */
    static JvAppleBtn byIcon(Container root, String iconName) {
        for (JvAppleBtn b : find(root, JvAppleBtn.class))
            if (iconName.equals(b.getIconName()))
                return b;
        return null;
    }

    /** The showing enabled button with this icon, or null. */
    static JvAppleBtn enabledByIcon(Container root, String iconName) {
        for (JvAppleBtn b : find(root, JvAppleBtn.class))
            if (iconName.equals(b.getIconName()) && b.isEnabled())
                return b;
        return null;
    }

    /** The payment step's pay later tool, once enabled; the toolbar's presale tile (a BtnAction) has the same icon. */
    static JvAppleBtn payLater() {
        for (JvAppleBtn b : find(root(), JvAppleBtn.class))
            if (!(b instanceof BtnAction) && "font-awesome-\uf1da".equals(b.getIconName()) && b.isEnabled())
                return b;
        return null;
    }

    /** Clicks the toolbar's home tile. */
    static void home() throws Exception {
        clickWhen(() -> byIcon((Container) Application.tpToolbar, "font-awesome-\uf015"));
    }

    /** Types the code in the manual input tile's dialog and confirms, as a scanner reads it. */
    static void manualInput(String code) throws Exception {
        clickWhen(() -> button(root(), AppPOS.aManualInput.getCaption()));
        waitFor("the manual input", () -> find(root(), FrmManualInputSearch.class).size() == 1);
        FrmManualInputSearch frm = find(root(), FrmManualInputSearch.class).get(0);
        SwingUtilities.invokeAndWait(() -> find(frm, JvTouchEdit.class).get(0).setText(code));
        click(byIcon(frm, "font-awesome-\uf00c"));
    }

    /** The showing tab button with this title, or null. */
    static TaskPadTabButton tab(String title) {
        for (TaskPadTabButton b : find(root(), TaskPadTabButton.class))
            if (title.equals(b.getToolTipText()))
                return b;
        return null;
    }

    /** The showing function row under root with this caption, or null. */
    static JvFunctionPanel function(Container root, String caption) {
        for (JvFunctionPanel p : find(root, JvFunctionPanel.class))
            if (find(p, JvLabel.class).stream().anyMatch(l -> caption.equals(l.getText())))
                return p;
        return null;
    }

    /** The text of the last virtual receipt window; the receipt windows are closed. */
    static String receiptText() throws Exception {
        List<String> texts = new ArrayList<>();
        waitFor("the receipt", () -> {
            for (Window w : Window.getWindows())
                if (w instanceof FrmVirtualReceipt && w.isShowing()) {
                    texts.add(find((Container) w, JTextPane.class).get(0).getText());
                    w.dispose();
                }
            return !texts.isEmpty();
        });
        return texts.get(texts.size() - 1);
    }

    /** The text of the web pages shown under root (a no-break space read as a space). */
    static String pageText(Container root) {
        return page(root, "document.body ? document.body.innerText.replace(/\\u00a0/g, ' ') : ''");
    }

    /** Clicks the first link or button of the web pages under root whose text holds this text. */
    static void clickInPage(Container root, String text) {
        assertTrue(text, page(root, "(function(t) { var all = document.querySelectorAll('a, button, .button');"
                + " for (var i = 0; i < all.length; i++) if (all[i].textContent.indexOf(t) >= 0) { all[i].click(); return 'clicked'; }"
                + " return ''; })('" + text + "')").contains("clicked"));
    }

    /** Puts the value in the field of this name on the web pages under root, as typed there. */
    static void typeInPage(Container root, String name, String value) {
        page(root, "document.getElementsByName('" + name + "')[0].value = '" + value + "'");
    }

    /** The images shown (loaded) on the web pages under root. */
    static int pageImages(Container root) {
        return page(root, "Array.prototype.filter.call(document.images, function(i) { return i.complete && i.naturalWidth > 0; })"
                + ".map(function() { return '#'; }).join('')").length();
    }

    /** Runs the script on each web page under root (on the JavaFX thread); their results joined. */
    private static String page(Container root, String script) {
        StringBuilder sb = new StringBuilder();
        for (JFXPanel p : find(root, JFXPanel.class)) {
            FutureTask<Object> task = new FutureTask<>(() -> p.getScene() == null ? "" : ((WebView) p.getScene().getRoot()).getEngine().executeScript(script));
            Platform.runLater(task);
            try {
                sb.append(task.get(10, TimeUnit.SECONDS));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    /** The last sale's transaction as the back office has it. */
    static DOTransaction lastTransaction() {
        String saleId = WsBO.sale_find(SaleFlow.getLastTransPayment().PNR).getItem(0).SaleId.getString();
        DOSale sale = WsBO.sale_LoadEntSale(saleId).Sale;
        return WsBO.transaction_Load(sale.TransactionList.getItem(sale.TransactionList.getSize() - 1).TransactionId.getString());
    }
}
