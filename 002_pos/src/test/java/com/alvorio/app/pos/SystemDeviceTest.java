package com.alvorio.app.pos;

import static com.alvorio.app.pos.PosUi.button;
import static com.alvorio.app.pos.PosUi.byIcon;
import static com.alvorio.app.pos.PosUi.click;
import static com.alvorio.app.pos.PosUi.clickWhen;
import static com.alvorio.app.pos.PosUi.enabledByIcon;
import static com.alvorio.app.pos.PosUi.find;
import static com.alvorio.app.pos.PosUi.loginAsAdmin;
import static com.alvorio.app.pos.PosUi.pageText;
import static com.alvorio.app.pos.PosUi.root;
import static com.alvorio.app.pos.PosUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmBoxStartingFund;
import com.alvorio.app.pos.forms.FrmCustomerDisplay;
import com.alvorio.app.pos.forms.FrmFavouriteURL;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.plugin.PlgPrnBoca;
import com.alvorio.app.pos.plugin.PlgPrnStar;
import com.alvorio.app.pos.plugin.PlgPrnStimare;
import com.alvorio.app.pos.plugin.PlgPrnZebraImz320;
import com.alvorio.app.pos.ui.BtnFavouriteURL;
import com.alvorio.app.pos.ui.NotificationCenterPanel;
import com.alvorio.app.pos.ui.TPB_Browser;
import com.alvorio.app.pos.ui.TP_ShopCart;
import com.alvorio.app.pos.ui.media.TPB_MediaLookup;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.forms.FrmInput;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.PluginBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TPB_Pref;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchEdit;
import com.alvorio.vcl.pref.JvPrefUtils;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.backoffice.BackOfficeServer;
import stubs.devices.StandInSerialDevice;
import stubs.devices.StandInTicketPrinter;

/**
 * The system screens and the devices as a user runs them (jobs G5-G8, H) on workstation POS2,
 * the device bench: clear cache, synchronize, garbage collect, reset clock error; back office,
 * browser, favourite URL and promo screen saver; the stress tests; the customer display and the
 * notification center; the printers, their test forms and the RFID reader on their stand-ins.
 */
public class SystemDeviceTest {
    private static final String TAG = "E004010012345678";
    private static final String EXIT_ICON = "font-awesome-\uf00d";
    private static Path sinks;
    private static StandInTicketPrinter boca;
    private static StandInTicketPrinter stimare;
    private static StandInSerialDevice star;
    private static StandInSerialDevice zebra;
    private static StandInSerialDevice feig;

    @BeforeClass
    public static void start() throws Exception {
        sinks = Files.createTempDirectory("devices");
        boca = new StandInTicketPrinter(9101, sinks.resolve("boca"), null);
        stimare = new StandInTicketPrinter(9102, sinks.resolve("stimare"), TAG);
        star = new StandInSerialDevice(Path.of("/tmp/alvorio-star"), sinks.resolve("star"));
        zebra = new StandInSerialDevice(Path.of("/tmp/alvorio-zebra"), sinks.resolve("zebra"));
        feig = new StandInSerialDevice(Path.of("/tmp/alvorio-feig"), sinks.resolve("feig"));
        PosUi.start("POS2", "");
        loginAsAdmin();
        SwingUtilities.invokeAndWait(() -> { });
        for (FrmBoxStartingFund f : find(root(), FrmBoxStartingFund.class))
            click(byIcon(f, "font-awesome-\uf00c"));
    }

    @AfterClass
    public static void stop() throws Exception {
        BackOfficeServer.stop();
        for (StandInSerialDevice d : new StandInSerialDevice[] {star, zebra, feig})
            d.close();
        boca.close();
        stimare.close();
    }

    @Test
    public void clearCacheSynchronizeGarbageCollectAndClockReset() throws Exception {
        waitFor("the first store snapshot", () -> !CFG.Config.LastStoreSnapshot.isNull());
        JvDate2 snapshot = CFG.Config.LastStoreSnapshot.getDate2();
        systemFunction(CFG.getLang().System.ResetCache.getText());
        click(button(find(root(), MsgDlg.class).get(0), MsgDlgBtn.btnOk.getCaption()));
        waitFor("a new store snapshot", () -> CFG.Config.LastStoreSnapshot.getDate2().isAfter(snapshot));
        assertTrue(new File(OC.calcDiskFileName(com.alvorio.entity.dataobject.DOEnt_Product.class, "00000000-0000-0000-0008-000000000001")).exists());

        // the bench's message, read elsewhere, leaves the notification center at once on synchronize
        NotificationCenterPanel center = find(root(), NotificationCenterPanel.class).get(0);
        waitFor("the message", () -> item(center, "Device bench") != null);
        WsBO.message_SetAsRead("00000000-0000-0000-0019-000000000002");
        systemFunction(CFG.getLang().Common.Syncronize.getText());
        waitFor("the message to go", () -> item(center, "Device bench") == null);

        OC.cache.put("marker", new Object());
        systemFunction("Garbage collect");
        assertFalse(OC.cache.containsKey("marker"));

        // a last transaction after today (the clock went back) offers the reset
        CFG.Config.LastTransactionDate.setDate2(CFG.getFiscalDate().addDays(1));
        JvEventDispatcher.fire(null, Application.EVENT_TimeChanged);
        systemFunction("Reset clock error");
        assertEquals(CFG.getFiscalDate(), CFG.Config.LastTransactionDate.getDate2());
        assertTrue(Files.readString(Path.of(Application.getConfigFileName())).contains(CFG.getFiscalDate().getXMLDate()));
    }

    @Test
    public void backOfficeBrowserFavouriteAndPromo() throws Exception {
        systemFunction(CFG.getLang().Common.BackOffice.getText());
        JFrame bo = waitForBrowser("Back office");
        assertTrue(pageText(bo.getRootPane()).contains("Signed in as Administrator")); // the POS signs in as admin/password
        click(byIcon(bo.getRootPane(), EXIT_ICON));

        systemFunction(CFG.getLang().Common.Browser.getText());
        JFrame browser = waitForBrowser("");
        JvAppleBtn navigate = button(browser.getRootPane(), "Navigate");
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) // the click queued, as the user's
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(navigate, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        waitFor("the address input above the browser", () -> inputAbove(browser) != null);
        FrmInput input = inputAbove(browser);
        String promo = WsBO.getBaseUrl() + "/media/promo.html";
        SwingUtilities.invokeAndWait(() -> find(input, JTextField.class).get(0).setText(promo));
        click(button(input, CFG.getLang().Common.Ok.getText()));
        waitFor("the promo page", () -> "Today at Alvorio Park".equals(browser.getTitle()));
        click(byIcon(browser.getRootPane(), EXIT_ICON));
        waitFor("the browser to close", () -> !browser.isShowing());

        // add favourite URL: a tile that opens the page in the board
        click(find(root(), TP_ShopCart.class).get(0).btnSystem);
        clickWhen(() -> button(root(), CFG.getLang().System.Functions.getText()));
        waitFor("the favourite tool", () -> PosUi.clickable(button(root(), CFG.getLang().Common.AddToFavourites.getText())));
        JvAppleBtn add = button(root(), CFG.getLang().Common.AddToFavourites.getText());
        SwingUtilities.invokeLater(() -> PosUi.press(add)); // the dialog is modal: its click returns when it closes
        waitFor("the favourite dialog", () -> favouriteDialog() != null);
        FrmFavouriteURL fav = favouriteDialog();
        SwingUtilities.invokeAndWait(() -> {
            List<JvTouchEdit> edits = find(fav.getRootPane(), JvTouchEdit.class);
            edits.get(0).setText(promo);
            edits.get(1).setText("Promo");
        });
        click(byIcon(fav.getRootPane(), "font-awesome-\uf00c"));
        waitFor("the tile", () -> button(root(), "Promo") instanceof BtnFavouriteURL);
        click(button(root(), "Promo"));
        waitFor("the page in the board", () -> Application.tpMain.getActiveBody() instanceof TPB_Browser
                && pageText((Container) Application.tpMain.getActiveBody()).contains("Today at Alvorio Park"));
        click(byIcon((Container) Application.tpToolbar, "font-awesome-\uf015"));

        // the promo screen saver after the workstation's PromoTimer, and its offer into the cart
        JFrame saver = waitForBrowser("Today at Alvorio Park");
        PosUi.clickInPage(saver.getRootPane(), "Adult day ticket");
        waitFor("the ticket in the cart", () -> !SaleFlow.getShopCart().Items.isEmpty() && !saver.isShowing());
        assertEquals("Adult day ticket", SaleFlow.getShopCart().Items.getItem(0).ProductName.getString());
        SaleFlow.shopCartController.emptyShopCart(false);
    }

    @Test
    public void stressTestsPostAsOtherWorkstations() throws Exception {
        systemFunction("Stress Test");
        waitFor("the options", () -> options() != null);
        TPB_Pref options = options();
        SwingUtilities.invokeAndWait(() -> {
            JvPrefUtils.getField(options.getDocument(), "wks-list").StoredValue.setString("00000000-0000-0000-0001-000000000004");
            JvPrefUtils.getField(options.getDocument(), "apt-list").StoredValue.setString("00000000-0000-0000-0001-000000000002");
        });
        TPB_Pref results = (TPB_Pref) Application.tpMain.getActiveBody();
        click(byIcon(root(), "font-awesome-\uf144"));
        waitFor("sales and admissions", () -> result(results, "trn-tot") > 0 && result(results, "adm-tot") > 0);
        click(byIcon(root(), "font-awesome-\uf28d"));
        waitFor("the threads to stop", () -> result(results, "thread-count") == 0);
        assertEquals(0, result(results, "error-count"));

        systemFunction("APT Stress Test");
        TPB_Pref apt = (TPB_Pref) Application.tpMain.getActiveBody();
        click(byIcon(root(), "font-awesome-\uf144"));
        waitFor("rotations", () -> result(apt, "exit-rpt-count") > 1);
        click(byIcon(root(), "font-awesome-\uf28d"));
        waitFor("the thread to stop", () -> result(apt, "thread-count") == 0);
        assertTrue(AppPOS.getAptContainer().getAptInstance().getTotalEntries() > 1);
        click(byIcon((Container) Application.tpToolbar, "font-awesome-\uf015"));
    }

    @Test
    public void customerDisplayAndNotificationCenter() throws Exception {
        // the display the POS opens on a second screen (the test display has one)
        FrmCustomerDisplay[] display = new FrmCustomerDisplay[1];
        SwingUtilities.invokeAndWait(() -> {
            display[0] = new FrmCustomerDisplay(Application.getCurrentApp());
            display[0].showForm();
        });
        click(button(root(), AppPOS.aPOSLock.getCaption()));
        loginAsAdmin();
        SwingUtilities.invokeAndWait(() -> SaleFlow.shopCartController.addToCart("00000000-0000-0000-0008-000000000001", null, null, null, 1, 1));
        waitFor("the cart on the display", () -> pageText(display[0].getWindow().getRootPane()).contains("Adult day ticket")
                && pageText(display[0].getWindow().getRootPane()).contains("EUR 25.00"));
        SaleFlow.shopCartController.emptyShopCart(false);
        SwingUtilities.invokeAndWait(display[0]::free);

        // the plugins that reach no device are listed until read
        waitFor("the notification center", () -> find(root(), NotificationCenterPanel.class).size() == 1);
        NotificationCenterPanel center = find(root(), NotificationCenterPanel.class).get(0);
        waitFor("the Epson drawer", () -> item(center, "Epson cash drawer") != null);
        click(item(center, "Epson cash drawer"));
        waitFor("its message", () -> find(root(), MsgDlg.class).size() == 1);
        click(button(find(root(), MsgDlg.class).get(0), MsgDlgBtn.btnOk.getCaption()));
        waitFor("the row to go", () -> item(center, "Epson cash drawer") == null);
        assertTrue(item(center, "Windows printer") != null);
    }

    @Test
    public void printersAndReaderOnTheirStandIns() throws Exception {
        waitFor("the devices", () -> plugin(PlgPrnBoca.class).getStatus() == PluginBase.PlgStatus.Active
                && plugin(PlgPrnStimare.class).getStatus() == PluginBase.PlgStatus.Active);
        pressInTestForm(plugin(PlgPrnBoca.class), "Print and cut", "Print end cut done");
        waitFor("the ticket at the Boca", () -> sink("boca").startsWith("<ppe><S1>") && sink("boca").contains("ACME test ticket<RC200,250><oP18><X3>^ACME^<p>"));
        pressInTestForm(plugin(PlgPrnStar.class), "Print", "Print done");
        waitFor("the receipt at the Star", () -> sink("star").contains("EPSON Printer test"));
        pressInTestForm(plugin(PlgPrnZebraImz320.class), "Print", "Print done");
        waitFor("the receipt at the Zebra", () -> sink("zebra").contains("^XA"));
        pressInTestForm(plugin(PlgPrnStimare.class), "Read RFID", TAG);
        assertTrue(sink("stimare").contains("<COM2>"));

        // a tag held to the RFID reader is looked up as a media
        click(byIcon((Container) Application.tpToolbar, "font-awesome-\uf015"));
        feig.send("10000100000876600000012");
        waitFor("the media lookup", () -> Application.tpMain.getActiveBody() instanceof TPB_MediaLookup);
        click(byIcon((Container) Application.tpToolbar, "font-awesome-\uf015"));
    }

    @Test
    public void saleOnTheBenchPrintsOnItsDevicesAndTheGiftReceiptTileOnTheZebra() throws Exception {
        waitFor("the devices", () -> plugin(PlgPrnBoca.class).getStatus() == PluginBase.PlgStatus.Active);
        clickWhen(() -> button(root(), "Adult day ticket"));
        clickWhen(() -> button(root(), "Child day ticket"));
        for (int i = 0; i < 3 && !SaleFlow.getStepPayment().isActive(); i++) { // the promotions come first
            clickWhen(() -> SaleFlow.getStepPayment().isActive() ? null : enabledByIcon((Container) Application.tpToolbar, AppPOS.aCheckOut.getIconName()) != null
                    ? enabledByIcon((Container) Application.tpToolbar, AppPOS.aCheckOut.getIconName()) : enabledByIcon((Container) Application.tpToolbar, AppPOS.aPromo.getIconName()));
            Thread.sleep(300);
        }
        clickWhen(() -> button(root(), "Cash"));
        waitFor("the payment", () -> SaleFlow.getStepPayment().aPaymentConfirm.isEnabled());
        for (MsgDlg dlg : find(root(), MsgDlg.class)) // the Epson drawer has no library here
            click(button(dlg, MsgDlgBtn.btnOk.getCaption()));
        clickWhen(() -> find(root(), MsgDlg.class).isEmpty() ? enabledByIcon(root(), "font-awesome-\uf00c") : null);
        waitFor("the receipt at the Star", () -> sink("star").contains("1 x Adult day ticket  EUR 25.00"));
        assertTrue(sink("boca").contains("<F6>Adult day ticket<RC"));
        assertTrue(sink("zebra").contains("Child day ticket"));
        clickWhen(() -> button(root(), AppPOS.aLastGiftReceipt.getCaption()));
        waitFor("the gift receipt at the Zebra", () -> sink("zebra").contains("Gift receipt"));
    }

    // ---- helpers ----

    /** Opens the system functions (system button, Functions) and clicks the one with the caption. */
    private static void systemFunction(String caption) throws Exception {
        click(find(root(), TP_ShopCart.class).get(0).btnSystem);
        click(button(root(), CFG.getLang().System.Functions.getText()));
        waitFor(caption, () -> button(root(), caption) != null && button(root(), caption).isEnabled());
        click(button(root(), caption));
    }

    /** The input shown in a window above the browser (not on the main window behind it), or null. */
    private static FrmInput inputAbove(JFrame browser) {
        for (Window w : browser.getOwnedWindows())
            if (w.isShowing() && !find((Container) w, FrmInput.class).isEmpty())
                return find((Container) w, FrmInput.class).get(0);
        return null;
    }

    /** The showing window with a web browser and this title, or null. */
    private static JFrame browser(String title) {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof JFrame && title.equals(((JFrame) w).getTitle())
                    && !find(((JFrame) w).getRootPane(), JWebBrowser.class).isEmpty())
                return (JFrame) w;
        return null;
    }

    private static JFrame waitForBrowser(String title) throws Exception {
        waitFor(title, () -> browser(title) != null);
        return browser(title);
    }

    private static FrmFavouriteURL favouriteDialog() {
        for (Window w : Window.getWindows())
            if (w instanceof FrmFavouriteURL && w.isShowing())
                return (FrmFavouriteURL) w;
        return null;
    }

    private static TPB_Pref options() {
        for (TPB_Pref p : find(root(), TPB_Pref.class))
            if (p.getDocument() != null && p.findField("wks-list") != null && !p.getField("wks-list").Items.isEmpty())
                return p;
        return null;
    }

    private static int result(TPB_Pref body, String id) {
        String v = body.getField(id).DisplayValue.getEmptyString();
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    private static TaskPadListItem item(Container root, String title) {
        for (TaskPadListItem i : find(root, TaskPadListItem.class))
            for (JvLabel l : find(i, JvLabel.class))
                if (title.equals(l.getText()))
                    return i;
        return null;
    }

    private static <T extends PluginBase> T plugin(Class<T> cls) {
        return cls.cast(PluginManager.getPluginsInstanceOf(cls).get(0));
    }

    private static String sink(String name) {
        try {
            return new String(Files.readAllBytes(sinks.resolve(name)), StandardCharsets.ISO_8859_1);
        } catch (java.io.IOException e) {
            return ""; // nothing received yet
        }
    }

    /** Opens the plugin's test form, presses the button and waits for the text in its log. */
    private static void pressInTestForm(PluginBase plg, String label, String logged) throws Exception {
        SwingUtilities.invokeAndWait(plg::test);
        Frame form = null;
        for (Window w : Window.getWindows())
            if (w.isShowing() && w.getClass().getSimpleName().equals(plg.getClass().getSimpleName() + "TestForm"))
                form = (Frame) w;
        Frame f = form;
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : allComponents(f))
                if (c instanceof Button && label.equals(((Button) c).getLabel()))
                    for (ActionListener l : ((Button) c).getActionListeners())
                        l.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label));
                else if (c instanceof AbstractButton && label.equals(((AbstractButton) c).getText()))
                    ((AbstractButton) c).doClick();
        });
        waitFor(logged, () -> {
            for (Component c : allComponents(f))
                if (c instanceof java.awt.TextArea && ((java.awt.TextArea) c).getText().contains(logged)
                        || c instanceof JTextPane && ((JTextPane) c).getText().contains(logged))
                    return true;
            return false;
        });
        SwingUtilities.invokeAndWait(f::dispose);
    }

    private static List<Component> allComponents(Container root) {
        List<Component> list = new java.util.ArrayList<>();
        for (Component c : root.getComponents()) {
            list.add(c);
            if (c instanceof Container)
                list.addAll(allComponents((Container) c));
        }
        return list;
    }
}
