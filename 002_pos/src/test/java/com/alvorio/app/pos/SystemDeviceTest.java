/*
 * Runs workstation POS2's system functions, device tiles and sales end to end against printer and
 * serial device objects that write what they receive to files in a temp directory. start() creates
 * those device objects before the app starts, then logs in and confirms any starting fund dialog;
 * stop() stops the BackOfficeServer and closes every device. Tests act through PosUi and wait on
 * conditions over the cart, the windows and the active body. They check output by reading each
 * device's file with sink(). No per-test cleanup exists here, so tests that change the cart or the
 * screen reset it themselves, mostly with PosUi.home() or emptyShopCart.
 */
package com.alvorio.app.pos;

import static com.alvorio.app.pos.PosUi.button;
import static com.alvorio.app.pos.PosUi.byIcon;
import static com.alvorio.app.pos.PosUi.checkOut;
import static com.alvorio.app.pos.PosUi.click;
import static com.alvorio.app.pos.PosUi.clickWhen;
import static com.alvorio.app.pos.PosUi.enabledByIcon;
import static com.alvorio.app.pos.PosUi.find;
import static com.alvorio.app.pos.PosUi.lastTransaction;
import static com.alvorio.app.pos.PosUi.loginAsAdmin;
import static com.alvorio.app.pos.PosUi.pageText;
import static com.alvorio.app.pos.PosUi.root;
import static com.alvorio.app.pos.PosUi.row;
import static com.alvorio.app.pos.PosUi.systemFunction;
import static com.alvorio.app.pos.PosUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmBoxStartingFund;
import com.alvorio.app.pos.forms.FrmFavouriteURL;
import com.alvorio.app.pos.forms.FrmSupervisorLogin;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.plugin.PlgPrnBoca;
import com.alvorio.app.pos.plugin.PlgPrnStimare;
import com.alvorio.app.pos.ui.BtnFavouriteURL;
import com.alvorio.app.pos.ui.NotificationCenterPanel;
import com.alvorio.app.pos.ui.TPB_ActionList;
import com.alvorio.app.pos.ui.TPB_Browser;
import com.alvorio.app.pos.ui.TPB_Email;
import com.alvorio.app.pos.ui.TP_ShopCart;
import com.alvorio.app.pos.ui.TrnCorrectionPanel;
import com.alvorio.app.pos.ui.media.TPB_MediaLookup;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvIO;
import com.alvorio.forms.FrmInput;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.PluginBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.snapp.encode.EncTransaction;
import com.alvorio.ticket.lookup.LkSNActionStatus;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TPB_Pref;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvCalendar;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchEdit;
import com.alvorio.vcl.pref.JvPrefEditorComplex;
import com.alvorio.vcl.pref.JvPrefUtils;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.backoffice.BackOfficeServer;
import stubs.devices.StandInSerialDevice;
import stubs.devices.StandInTicketPrinter;

/**
 * The system screens, the devices and the tiles of workstation POS2, the device bench, as a user
 * runs them: clear cache, synchronize, garbage collect, reset clock
 * error; back office, browser, favourite URL and promo screen saver; the stress tests; the
 * notification center; a sale on the printers' and the RFID reader's stand-ins,
 * the last gift receipt and the report PDF; goods return, transaction correction, the last
 * reservation e-mail and upsell.
 */
public class SystemDeviceTest {
    /**
     * Handed only to the stimare printer object; the sale test later looks in that printer's sink
     * for what the antenna read.
     */
    private static final String TAG = "E004010012345678";
    private static final String EXIT_ICON = "font-awesome-\uf00d";
    private static final String OK_ICON = "font-awesome-\uf00c";
    /**
     * Temp directory holding one sink file per device, named boca, stimare, star, zebra and feig;
     * sink() reads them by those names.
     */
    private static Path sinks;
    private static StandInTicketPrinter boca;
    private static StandInTicketPrinter stimare;
    private static StandInSerialDevice star;
    private static StandInSerialDevice zebra;
    private static StandInSerialDevice feig;

    @BeforeClass
    public static void start() throws Exception {
        // The device objects are built before PosUi.start, so they exist by the time the
        // workstation opens its devices.
        sinks = Files.createTempDirectory("devices");
        boca = new StandInTicketPrinter(9101, sinks.resolve("boca"), null);
        stimare = new StandInTicketPrinter(9102, sinks.resolve("stimare"), TAG);
        star = new StandInSerialDevice(Path.of("/tmp/alvorio-star"), sinks.resolve("star"));
        zebra = new StandInSerialDevice(Path.of("/tmp/alvorio-zebra"), sinks.resolve("zebra"));
        feig = new StandInSerialDevice(Path.of("/tmp/alvorio-feig"), sinks.resolve("feig"));
        PosUi.start("POS2", "");
        loginAsAdmin();
        // Lets the events queued by the login run, so any starting fund dialog it opened is in the
        // component tree; when there is none, the loop clicks nothing.
        SwingUtilities.invokeAndWait(() -> { });
        for (FrmBoxStartingFund f : find(root(), FrmBoxStartingFund.class))
            click(byIcon(f, "font-awesome-\uf00c"));
    }

    @AfterClass
    public static void stop() throws Exception {
        BackOfficeServer.stop();
        // The serial devices are closed first, then the two ticket printers; the server is stopped
        // before any of them.
        for (StandInSerialDevice d : new StandInSerialDevice[] {star, zebra, feig})
            d.close();
        boca.close();
        stimare.close();
    }

    @Test
    public void clearCacheSynchronizeGarbageCollectAndClockReset() throws Exception {
        // The first snapshot must exist before its date is taken, so the later isAfter check
        // compares against a real date.
        waitFor("the first store snapshot", () -> !CFG.Config.LastStoreSnapshot.isNull());
        JvDate2 snapshot = CFG.Config.LastStoreSnapshot.getDate2();
        // Reset cache asks for confirmation with an OK message. A new store snapshot then refills
        // the cache, after which a product's disk cache file exists again.
        systemFunction(CFG.getLang().System.ResetCache.getText());
        click(button(find(root(), MsgDlg.class).get(0), MsgDlgBtn.btnOk.getCaption()));
        waitFor("a new store snapshot", () -> CFG.Config.LastStoreSnapshot.getDate2().isAfter(snapshot));
        assertTrue(new File(OC.calcDiskFileName(com.alvorio.entity.dataobject.DOEnt_Product.class, "00000000-0000-0000-0008-000000000001")).exists());

        // the bench's message, read elsewhere, leaves the notification center at once on synchronize
        NotificationCenterPanel center = find(root(), NotificationCenterPanel.class).get(0);
        waitFor("the message", () -> item(center, "Device bench") != null);
        // The message is marked read directly on the back office, so its removal from the center
        // shows that synchronize fetched the change.
        WsBO.message_SetAsRead("00000000-0000-0000-0019-000000000002");
        systemFunction(CFG.getLang().Common.Syncronize.getText());
        waitFor("the message to go", () -> item(center, "Device bench") == null);

        // The marker put in OC.cache must be gone as soon as Garbage collect returns, because the
        // assertion doesn't wait.
        OC.cache.put("marker", new Object());
        systemFunction("Garbage collect");
        assertFalse(OC.cache.containsKey("marker"));

        // a last transaction after today (the clock went back) offers the reset
        CFG.Config.LastTransactionDate.setDate2(CFG.getFiscalDate().addDays(1));
        // Firing EVENT_TimeChanged lets the app notice the later date. Reset clock error then sets
        // the last transaction date back to the fiscal date and writes it to the config file,
        // where it is checked in its XML form.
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
        // The plain browser window is looked up by an empty title.
        JFrame browser = waitForBrowser("");
        JvAppleBtn navigate = button(browser.getRootPane(), "Navigate");
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) // the click queued, as the user's
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(navigate, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        waitFor("the address input above the browser", () -> inputAbove(browser) != null);
        FrmInput input = inputAbove(browser);
        // The page is served from the back office's base URL; its title is what the later waits
        // for this page match.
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
        // The first edit takes the URL and the second the tile caption, so the new tile is found
        // by the caption Promo.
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
        // Clicking the offer in the saver's page both adds the ticket and closes the saver, so the
        // wait needs both.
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
        // Both stored values are set on the event thread before the run starts: one workstation id
        // and one APT id.
        SwingUtilities.invokeAndWait(() -> {
            JvPrefUtils.getField(options.getDocument(), "wks-list").StoredValue.setString("00000000-0000-0000-0001-000000000004");
            JvPrefUtils.getField(options.getDocument(), "apt-list").StoredValue.setString("00000000-0000-0000-0001-000000000002");
        });
        // The counters are read from the body that is active once the ids are set.
        TPB_Pref results = (TPB_Pref) Application.tpMain.getActiveBody();
        // The first icon starts the run and the second stops it, as the waits show: totals above 0
        // after the start, no threads after the stop, and no errors counted.
        click(byIcon(root(), "font-awesome-\uf144"));
        waitFor("sales and admissions", () -> result(results, "trn-tot") > 0 && result(results, "adm-tot") > 0);
        click(byIcon(root(), "font-awesome-\uf28d"));
        waitFor("the threads to stop", () -> result(results, "thread-count") == 0);
        assertEquals(0, result(results, "error-count"));

        systemFunction("APT Stress Test");
        TPB_Pref apt = (TPB_Pref) Application.tpMain.getActiveBody();
        click(byIcon(root(), "font-awesome-\uf144"));
        // More than one exit report means the APT thread ran at least twice; the APT instance's
        // own entry total is checked as well.
        waitFor("rotations", () -> result(apt, "exit-rpt-count") > 1);
        click(byIcon(root(), "font-awesome-\uf28d"));
        waitFor("the thread to stop", () -> result(apt, "thread-count") == 0);
        assertTrue(AppPOS.getAptContainer().getAptInstance().getTotalEntries() > 1);
        click(byIcon((Container) Application.tpToolbar, "font-awesome-\uf015"));
    }

    @Test
    public void notificationCenterListsThePluginsThatReachNoDevice() throws Exception {
        // listed until read
        waitFor("the notification center", () -> find(root(), NotificationCenterPanel.class).size() == 1);
        NotificationCenterPanel center = find(root(), NotificationCenterPanel.class).get(0);
        // Clicking the row shows its message, and confirming that message removes the row, while
        // the other plugin's row stays listed.
        waitFor("the Epson drawer", () -> item(center, "Epson cash drawer") != null);
        click(item(center, "Epson cash drawer"));
        waitFor("its message", () -> find(root(), MsgDlg.class).size() == 1);
        click(button(find(root(), MsgDlg.class).get(0), MsgDlgBtn.btnOk.getCaption()));
        waitFor("the row to go", () -> item(center, "Epson cash drawer") == null);
        assertTrue(item(center, "Windows printer") != null);
    }

    @Test
    public void tagHeldToTheReaderIsLookedUpAsAMedia() throws Exception {
        PosUi.home();
        // feig.send writes the code to the serial device as a read tag, and the app answers by
        // opening the media lookup that shows it.
        feig.send("10000100000876600000012");
        waitFor("the media lookup of the tag", () -> Application.tpMain.getActiveBody() instanceof TPB_MediaLookup
                && find((Container) Application.tpMain.getActiveBody(), JLabel.class).stream().anyMatch(l -> "10000100000876600000012".equals(l.getText())));
        PosUi.home();
    }

    @Test
    public void saleOnTheBenchPrintsOnItsDevicesTheGiftReceiptTileOnTheZebraAndTheReportTileItsPdf() throws Exception {
        waitFor("the devices", () -> plugin(PlgPrnBoca.class).getStatus() == PluginBase.PlgStatus.Active
                && plugin(PlgPrnStimare.class).getStatus() == PluginBase.PlgStatus.Active);
        PosUi.home();
        clickWhen(() -> button(root(), "Adult day ticket"));
        clickWhen(() -> button(root(), "Child day ticket"));
        clickWhen(() -> button(root(), "Annual membership"));
        // The supplier gives null while no calendar is shown, so clickWhen waits for the
        // membership's validity calendar and then clicks its OK icon; the null-until-ready
        // supplier is the pattern used throughout.
        clickWhen(() -> find(root(), JvCalendar.class).isEmpty() ? null : byIcon(root(), OK_ICON)); // its validity
        payCash();
        // The exact spacing and the amount, 25.00 for one adult, are part of the match. The other
        // sinks are then read without a further wait.
        waitFor("the receipt at the Star", () -> sink("star").contains("1 x Adult day ticket  EUR 25.00"));
        assertTrue(sink("boca").contains("<F6>Adult day ticket<RC"));
        assertTrue(sink("zebra").contains("Child day ticket"));
        assertTrue(sink("stimare"), sink("stimare").contains("<COM2>")); // the card's tag read by the antenna
        clickWhen(() -> button(root(), AppPOS.aLastGiftReceipt.getCaption()));
        waitFor("the gift receipt at the Zebra", () -> sink("zebra").contains("Gift receipt"));
        // Only the text after the last Gift receipt heading is checked, so the earlier receipt on
        // the same device can't satisfy it; it must list the item and show no amount in EUR.
        String gift = sink("zebra").substring(sink("zebra").lastIndexOf("Gift receipt"));
        assertTrue(gift, gift.contains("1 x Adult day ticket") && !gift.contains("EUR"));

        clickWhen(() -> button(root(), AppPOS.aReportPDF.getCaption()));
        waitFor("the sales report's parameters", () -> find(root(), JvLabel.class).stream().anyMatch(l -> CFG.getLang().Common.Parameters.getText().equalsIgnoreCase(l.getText())));
        clickWhen(() -> button(root(), CFG.getLang().Common.Apply.getText()));
        waitFor("the report's pages shown", () -> Application.tpMain.getActiveBody() instanceof TPB_Browser
                && "Sales report.pdf".equals(((TPB_Browser) Application.tpMain.getActiveBody()).getTitle())
                && PosUi.pageImages((Container) Application.tpMain.getActiveBody()) > 0);
        // ISO-8859-1 maps every byte to one char, so the binary PDF reads without decoding errors
        // and its text can be searched.
        String text = Files.readString(new File(JvIO.getTempDir(), "Sales report.pdf").toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.startsWith("%PDF-") && text.contains("1 x Adult day ticket  ") && text.contains("(Cash  ") && text.contains("Workstation: Device bench"));
        PosUi.home();
    }

    @Test
    public void goodsReturnTileRefundsTheReturnedUnits() throws Exception {
        drinks();
        clickWhen(() -> button(root(), AppPOS.aGoodsReturn.getCaption()));
        clickWhen(() -> button(root(), "Coffee"));
        clickWhen(() -> button(root(), "Coffee"));
        // Two taps in return mode give quantity -2 and a due of -700, i.e. 350 per coffee; the
        // posted transaction carries the same negative total.
        waitFor("two returned coffees", () -> !SaleFlow.getShopCart().Items.isEmpty() && SaleFlow.getShopCart().Items.getItem(0).Quantity.getInt() == -2);
        assertEquals(-700, SaleFlow.getShopCart().TotalDue.getMoney());
        payCash();
        assertEquals(-700, lastTransaction().TotalAmount.getMoney());
    }

    @Test
    public void correctionTileOfASupervisorPostsTheSaleOnTheChosenDay() throws Exception {
        clickWhen(() -> button(root(), AppPOS.aSupervisorLogin.getCaption()));
        waitFor("the supervisor login", () -> !find(root(), FrmSupervisorLogin.class).isEmpty());
        FrmSupervisorLogin login = find(root(), FrmSupervisorLogin.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            find(login, JvTouchEdit.class).get(0).setText("admin");
            find(login, JvTouchEdit.class).get(1).setText("password");
        });
        click(byIcon(login, OK_ICON));
        // Yesterday is taken from the system date and picked in the correction calendar; the
        // correction shows on the cart as SupFiscalDate.
        JvDate2 yesterday = JvDate2.date().addDays(-1);
        clickWhen(() -> button(root(), AppPOS.aTrnCorrection.getCaption()));
        waitFor("the calendar", () -> !find(root(), TrnCorrectionPanel.class).isEmpty());
        TrnCorrectionPanel panel = find(root(), TrnCorrectionPanel.class).get(0);
        SwingUtilities.invokeAndWait(() -> find(panel, JvCalendar.class).get(0).setDate2(yesterday));
        click(byIcon(panel, OK_ICON));
        waitFor("the correction date", () -> !SaleFlow.getShopCart().SupFiscalDate.isNull());
        drinks();
        clickWhen(() -> button(root(), "Coffee"));
        payCash();
        // A code is encoded for yesterday, and its five characters from index 10 are compared with
        // the same span of the posted code, so the sale was posted on the chosen day.
        String day = new EncTransaction(1, 1, yesterday.getGMTInMills(), 1).getBarcode().substring(10, 15);
        assertEquals(day, lastTransaction().TransactionCode.getString().substring(10, 15));
    }

    @Test
    public void lastReservationEmailTileSendsTheSalesEmail() throws Exception {
        PosUi.home();
        // Anna, who has an e-mail address, owns the sale
        SwingUtilities.invokeAndWait(() -> SaleFlow.getStepSelection().setOwnerAccount("00000000-0000-0000-000D-000000000001"));
        waitFor("the account", () -> !SaleFlow.getShopCart().AccountId.isNull());
        clickWhen(() -> button(root(), "Child day ticket"));
        checkOut(); // kept unpaid
        PosUi.waitForNewSale();
        assertFalse("the sale kept", CFG.Config.LastSaleCode.isNull());
        clickWhen(() -> button(root(), AppPOS.aLastResEmail.getCaption()));
        // the page tells its status: a draft
        waitFor("the e-mail page", () -> Application.tpMain.getActiveBody() instanceof TPB_Email
                && pageText(root()).contains("Draft") && button(root(), CFG.getLang().Common.Save.getText()) != null);
        // The first Send works on the draft the tile opened; the second round below builds a new
        // confirmation from the reservation's actions.
        click(button(root(), CFG.getLang().Action.Send.getText()));
        // the message shows at once; its OK leaves (and clears) the page, so the page's send is
        // waited for first: the page, reloaded by the back office, tells its status Sent
        waitFor("the e-mail sent", () -> pageText(root()).contains(LkSNActionStatus.Sent.getName() + " ")
                && !find(root(), MsgDlg.class).isEmpty());
        click(button(find(root(), MsgDlg.class).get(0), MsgDlgBtn.btnOk.getCaption()));

        // the supervisor makes the reservation's confirmation from its Actions (+), edits and saves the draft, and sends it
        clickWhen(() -> enabledByIcon(root(), "font-awesome-\uf0c9")); // the cart's menu
        clickWhen(() -> button(root(), CFG.getLang().Reservation.LastReservation.getText()));
        // The cart menu is opened again only once the last reservation has loaded, shown by a set
        // SaleId.
        clickWhen(() -> SaleFlow.getShopCart().Reservation.SaleId.isNull() ? null : enabledByIcon(root(), "font-awesome-\uf0c9"));
        clickWhen(() -> button(root(), CFG.getLang().Reservation.Actions.getText()));
        clickWhen(() -> Application.tpMain.getActiveBody() instanceof TPB_ActionList ? enabledByIcon(root(), "font-awesome-\uf067") : null);
        waitFor("the order confirmation", () -> !find(root(), JvPrefEditorComplex.class).isEmpty());
        // Sets the receipt address through the field's DisplayValue on the event thread, before
        // saving.
        SwingUtilities.invokeAndWait(() -> find(root(), JvPrefEditorComplex.class).get(0).findFieldBean("ReceiptEmailAddress").field.DisplayValue.setString("anna.rossi@example.com"));
        clickWhen(() -> button(root(), CFG.getLang().Common.Save.getText()));
        // Opens the saved confirmation by its Draft row in the action list.
        clickWhen(() -> Application.tpMain.getActiveBody() instanceof TPB_ActionList ? row("Draft") : null);
        waitFor("the draft", () -> pageText(root()).contains("Draft") && button(root(), CFG.getLang().Common.Save.getText()) != null);
        PosUi.typeInPage(root(), "subject", "See you at Alvorio Park");
        click(button(root(), CFG.getLang().Common.Save.getText()));
        // The page must finish reloading after the save before Send, so the sent page carries the
        // new subject.
        waitFor("the draft saved", () -> !((TPB_Email) Application.tpMain.getActiveBody()).isPageLoading() && pageText(root()).contains("Draft"));
        click(button(root(), CFG.getLang().Action.Send.getText()));
        waitFor("the e-mail sent", () -> pageText(root()).contains(LkSNActionStatus.Sent.getName() + " ")
                && pageText(root()).contains("See you at Alvorio Park") && !find(root(), MsgDlg.class).isEmpty());
        click(button(find(root(), MsgDlg.class).get(0), MsgDlgBtn.btnOk.getCaption()));
        clickWhen(() -> enabledByIcon((Container) Application.tpToolbar, EXIT_ICON)); // the reservation left: a new sale
        // Leaving the reservation asks whether to empty the cart; the answer is Yes.
        PosUi.answer(CFG.getLang().Common.EmptyShopCart.getText(), MsgDlgBtn.btnYes.getCaption());
        PosUi.home();
        PosUi.waitForNewSale();
    }

    @Test
    public void upsellTileOffersProductsForTheCart() throws Exception {
        clickWhen(() -> button(root(), AppPOS.aUpsell.getCaption()));
        waitFor("the upsell page", () -> Application.tpMain.getActiveBody() instanceof TPB_Browser
                && pageText((Container) Application.tpMain.getActiveBody()).contains("Today at Alvorio Park"));
        // Clicking the offer in the page adds that product to the cart; the cart is emptied
        // afterwards for the next test.
        PosUi.clickInPage((Container) Application.tpMain.getActiveBody(), "Child day ticket");
        waitFor("the offer in the cart", () -> !SaleFlow.getShopCart().Items.isEmpty());
        assertEquals("Child day ticket", SaleFlow.getShopCart().Items.getItem(0).ProductName.getString());
        SaleFlow.shopCartController.emptyShopCart(false);
        PosUi.home();
    }

    @Test
    public void giftVoucherSoldOnTheBenchIsPrintedByTheVoucherTileOnTheBoca() throws Exception {
        PosUi.home();
        clickWhen(() -> button(root(), "Shop"));
        clickWhen(() -> button(root(), "Gift voucher (2 adults)"));
        payCash();
        String sale = SaleFlow.getLastTransPayment().PNR; // the sale's code, as the last transaction shows it
        clickWhen(() -> button(root(), AppPOS.aVoucherPrint.getCaption()));
        waitFor("the sale code input", () -> !find(root(), FrmInput.class).isEmpty());
        SwingUtilities.invokeAndWait(() -> find(find(root(), FrmInput.class).get(0), JTextField.class).get(0).setText(sale));
        // The first input takes the sale code; a second input then asks for the quantity.
        clickWhen(() -> button(find(root(), FrmInput.class).get(0), CFG.getLang().Common.Ok.getText()));
        // how many of the sale's vouchers: all, as offered
        waitFor("the quantity", () -> !find(root(), FrmInput.class).isEmpty() && "1".equals(find(find(root(), FrmInput.class).get(0), JTextField.class).get(0).getText()));
        clickWhen(() -> button(find(root(), FrmInput.class).get(0), CFG.getLang().Common.Ok.getText()));
        // The voucher's ticket text in the boca sink shows it was printed there.
        waitFor("the voucher at the Boca", () -> sink("boca").contains("<F6>Gift voucher<RC90,20><F3>3000"));
    }

    @Test
    public void promoTileOpensThePromoPage() throws Exception {
        PosUi.home();
        clickWhen(() -> button(root(), AppPOS.aOpenPromo.getCaption()));
        JFrame promo = waitForBrowser("Today at Alvorio Park");
        click(byIcon(promo.getRootPane(), EXIT_ICON));
        waitFor("the page to close", () -> !promo.isShowing());
    }

    // ---- helpers ----

    /** The Drinks of the Shop folder, from the home catalog. */
    private static void drinks() throws Exception {
        // Each step waits for its button through clickWhen, so callers can tap a Drinks product
        // next.
        PosUi.home();
        clickWhen(() -> button(root(), "Shop"));
        clickWhen(() -> button(root(), "Drinks"));
    }

    /**
     * The checkout tile (the promotions first, where they apply) and the due paid in cash; the
     * drawer's message (the Epson drawer has no library here) closed.
     */
    private static void payCash() throws Exception {
        // Waits for the confirm action to become enabled before clicking OK, dismisses the
        // drawer's message, then waits until a new sale has started, so callers go on from a fresh
        // sale.
        checkOut();
        clickWhen(() -> button(root(), "Cash"));
        waitFor("the payment", () -> SaleFlow.getStepPayment().aPaymentConfirm.isEnabled());
        clickWhen(() -> enabledByIcon(root(), OK_ICON));
        PosUi.answer("Epson cash drawer", MsgDlgBtn.btnOk.getCaption());
        PosUi.waitForNewSale();
    }

    /** The input shown in a window above the browser (not on the main window behind it), or null. */
    private static FrmInput inputAbove(JFrame browser) {
        // Looks only at windows owned by the browser frame, so an input shown on the main window
        // isn't taken.
        for (Window w : browser.getOwnedWindows())
            if (w.isShowing() && !find((Container) w, FrmInput.class).isEmpty())
                return find((Container) w, FrmInput.class).get(0);
        return null;
    }

    /** The showing window with a web browser and this title, or null. */
    private static JFrame browser(String title) {
        // Scans every window and returns the first showing frame that has this exact title and
        // holds a web browser.
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof JFrame && title.equals(((JFrame) w).getTitle())
                    && !find(((JFrame) w).getRootPane(), JWebBrowser.class).isEmpty())
                return (JFrame) w;
        return null;
    }

    private static JFrame waitForBrowser(String title) throws Exception {
        // Looks the window up again after the wait instead of keeping the one the wait found.
        waitFor(title, () -> browser(title) != null);
        return browser(title);
    }

    private static FrmFavouriteURL favouriteDialog() {
        for (Window w : Window.getWindows())
            if (w instanceof FrmFavouriteURL && w.isShowing())
                return (FrmFavouriteURL) w;
        return null;
    }

    /**
     * Picks the body whose wks-list field has items, so the stress test options are loaded before
     * values are set.
     */
    private static TPB_Pref options() {
        for (TPB_Pref p : find(root(), TPB_Pref.class))
            if (p.getDocument() != null && p.findField("wks-list") != null && !p.getField("wks-list").Items.isEmpty())
                return p;
        return null;
    }

    private static int result(TPB_Pref body, String id) {
        // Empty text counts as 0, e.g. a counter not yet written; non-numeric text throws
        // NumberFormatException.
        String v = body.getField(id).DisplayValue.getEmptyString();
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    private static TaskPadListItem item(Container root, String title) {
        // Returns the first list item holding a label of exactly this title, or null.
        for (TaskPadListItem i : find(root, TaskPadListItem.class))
            for (JvLabel l : find(i, JvLabel.class))
                if (title.equals(l.getText()))
                    return i;
        return null;
    }

    private static <T extends PluginBase> T plugin(Class<T> cls) {
        // Returns the first loaded plugin of the class; with none loaded, get(0) throws.
        return cls.cast(PluginManager.getPluginsInstanceOf(cls).get(0));
    }

    private static String sink(String name) {
        try {
            return new String(Files.readAllBytes(sinks.resolve(name)), StandardCharsets.ISO_8859_1);
        } catch (java.io.IOException e) {
            return ""; // nothing received yet
        }
    }

    @Test
    public void batchPrintTilePrintsTheBatchsTicketsOnTheBoca() throws Exception {
        PosUi.home();
        // split gives the number of occurrences plus one, e.g. 1 for an empty sink, so two newly
        // printed tickets make the count before + 2.
        int before = sink("boca").split("<F6>Adult day ticket<").length;
        clickWhen(() -> button(root(), AppPOS.aResBatch.getCaption()));
        waitFor("the batch page", () -> Application.tpMain.getActiveBody().getClass().getSimpleName().equals("TPB_ResBatch")
                && !find(Application.tpMain.getActiveBody(), JvTouchEdit.class).isEmpty());
        // batch 1 of today: Anna Rossi's reservation of 2 adult day tickets
        SwingUtilities.invokeAndWait(() -> find(Application.tpMain.getActiveBody(), JvTouchEdit.class).get(0).setText("1"));
        clickWhen(() -> enabledByIcon(root(), "font-awesome-\uf144"));
        PosUi.answer(CFG.getLang().Common.Completed.getText(), MsgDlgBtn.btnOk.getCaption());
        waitFor("the two tickets at the Boca", () -> sink("boca").split("<F6>Adult day ticket<").length == before + 2);
    }
}
