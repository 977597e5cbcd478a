/*
 * Runs whole sales on the live POS window the way a cashier would, clicking tiles and waiting for
 * the sale flow to reach each step. It then checks the receipt text, the transaction and media the
 * back office stored, and the documents printed to standard output. Class setup tees System.out
 * into the shared buffer out, starts the POS, then logs in and confirms the starting fund once, so
 * every test shares one process and one session. Before each test the cart is emptied on the Swing
 * thread, and helpers such as checkOut and confirmPayment wrap the waits each step needs.
 */
package com.alvorio.app.pos;

import static com.alvorio.app.pos.PosUi.answer;
import static com.alvorio.app.pos.PosUi.button;
import static com.alvorio.app.pos.PosUi.click;
import static com.alvorio.app.pos.PosUi.confirmStartingFund;
import static com.alvorio.app.pos.PosUi.clickWhen;
import static com.alvorio.app.pos.PosUi.enabledByIcon;
import static com.alvorio.app.pos.PosUi.find;
import static com.alvorio.app.pos.PosUi.function;
import static com.alvorio.app.pos.PosUi.lastTransaction;
import static com.alvorio.app.pos.PosUi.loginAsAdmin;
import static com.alvorio.app.pos.PosUi.manualInput;
import static com.alvorio.app.pos.PosUi.pastTab;
import static com.alvorio.app.pos.PosUi.receiptText;
import static com.alvorio.app.pos.PosUi.root;
import static com.alvorio.app.pos.PosUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.flow.step.Step;
import com.alvorio.app.pos.flow.step.ui.TPB_StepMediaInput;
import com.alvorio.app.pos.flow.step.ui.TPB_StepSurvey;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.library.ProductExtCodeCache;
import com.alvorio.app.pos.plugin.PlgPayMembershipPoint;
import com.alvorio.app.pos.plugin.PlgPayWallet;
import com.alvorio.app.pos.ui.account.TPB_AccountSearch;
import com.alvorio.forms.FrmInput;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOTransaction;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ui.BtnBase;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TaskPadCheckItem;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvCalendar;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.backoffice.BackOfficeServer;

/**
 * Checkout as a user runs it: the sale flow's steps from the cart to the upload, the
 * payment methods, and the receipt and tickets printed on the virtual printer.
 */
public class CheckoutTest {
    /**
     * Icon name that finds the confirm button of the payment, media input, generated document and
     * survey steps alike, where a caption would differ per step.
     */
    private static final String OK_ICON = "font-awesome-\uf00c";
    /** Anna Rossi's card: 20.00 in the wallet, 150 reward points. */
    private static final String ANNA = "10000100000876600000012";
    /** What the POS writes on its standard output (the virtual printer's documents). */
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        // The real console is kept so the POS output still shows in the test log; each byte goes
        // to it first, then to the buffer.
        PrintStream console = System.out;
        // The true argument turns on autoflush, so each println reaches the buffer at once without
        // an explicit flush.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (out) {
                    out.write(b);
                }
            }
        }, true));
        // The tee must be in place before this call, or whatever the POS prints while starting
        // would bypass the buffer.
        PosUi.start("");
        loginAsAdmin();
        confirmStartingFund();
    }

    /** Each test starts a new sale from an empty cart. */
    @Before
    public void newSale() throws Exception {
        // Waits for the selection step, where a finished sale returns, before touching its cart.
        waitFor("the selection step", () -> SaleFlow.getStepSelection().isActive());
        // invokeAndWait runs the reset on the Swing thread and returns only when it is done, so
        // the test's first click sees an empty cart and the default page.
        SwingUtilities.invokeAndWait(() -> {
            SaleFlow.getStepSelection().emptyShopCart();
            Application.tpMain.goToDefault();
        });
    }

    @AfterClass
    public static void stop() {
        BackOfficeServer.stop();
    }

    @Test
    public void cashSaleWithChangePrintsReceiptAndTicketAndIsUploaded() throws Exception {
        // Adult day ticket 25.00 plus coffee 3.50 gives the 28.50 total asserted on the receipt.
        press("Adult day ticket");
        press("Coffee");
        checkOut();
        // a 50 note from the banknote tab (5, 10, 20, 50)
        waitFor("the banknote tab", () -> enabledByIcon(root(), "font-awesome-\uf0d6") != null);
        click(enabledByIcon(root(), "font-awesome-\uf0d6"));
        // The tab shows four note buttons, 5, 10, 20 and 50 in that order, so index 3 is the 50
        // note.
        waitFor("the notes", () -> notes().size() == 4);
        click(notes().get(3));
        press("Cash");
        // Balance is in cents: 28.50 due less 50.00 paid is -21.50, held as -2150 and printed as
        // Balance EUR -21.50.
        waitFor("the balance", () -> SaleFlow.getShopCart().Payments.Balance.getMoney() == -2150);
        confirmPayment();

        String receipt = receiptText();
        assertTrue(receipt, receipt.contains("1 x Adult day ticket  EUR 25.00\n1 x Coffee  EUR 3.50\nTotal EUR 28.50\n"));
        assertTrue(receipt, receipt.contains("Cash  EUR 50.00\n") && receipt.contains("Balance EUR -21.50"));
        DOTransaction trn = lastTransaction();
        assertEquals(2850, trn.TotalAmount.getMoney());
        assertEquals("a sale without account is approved, paid, printed and validated", "AP-RV", trn.Flags.getString());
        // Only the ticket makes a media; the coffee line adds none, so the list holds exactly one
        // item.
        assertEquals(1, trn.MediaList.getSize());
        DOMediaRef media = trn.MediaList.getItem(0);
        assertEquals("Adult day ticket", media.MainProductName.getString());
        // The ticket print has the product name, a line holding a single space, then the media's
        // calculated code, each ending in a newline.
        assertTrue(printed(), printed().contains("Adult day ticket\n \n" + media.MediaCalcCode.getString() + "\n"));
    }

    @Test
    public void creditCardIsApprovedOnTheCardTerminal() throws Exception {
        press("Coffee");
        checkOut();
        press("Credit card");
        // the virtual terminal collects the amount in steps, then approves; the sale then goes on alone
        PosUi.waitForNewSale();
        // The receipt masks the card as (***), and the stored first payment carries the credit
        // card type.
        assertTrue(receiptText().contains("Credit card (***)  EUR 3.50\n"));
        assertTrue(lastTransaction().PaymentList.getItem(0).PaymentType.isLookup(LkSNPaymentType.CreditCard));
    }

    @Test
    public void walletPaysWhatItHoldsAndCashTheRest() throws Exception {
        press("Adult day ticket");
        checkOut();
        press("Wallet");
        // a lost card swiped: once its warning is closed the keyboard, and so the reader, is heard again
        waitFor("the swipe panel", () -> !find(root(), PlgPayWallet.DetailPanel.class).isEmpty());
        // the receipts of the sales before took the keyboard (no window manager gives it back here)
        SwingUtilities.invokeAndWait(() -> FrmMain.getInstance().requestFocus());
        // A swipe is posted as key events, which AWT delivers to the focus owner; with no owner
        // the typed code would be lost.
        waitFor("the keyboard on the board", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != null);
        // A card other than ANNA, whose read raises a warning that must be closed first.
        swipe("10000100000876600000046");
        press(MsgDlgBtn.btnOk.getCaption());
        // Both conditions matter: with the dialog still closing or no focus owner, the next
        // swipe's keys could go to the dialog or nowhere.
        waitFor("the keyboard back", () -> find(root(), MsgDlg.class).isEmpty()
                && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != null);
        // ANNA holds 20.00 against the 25.00 due.
        swipe(ANNA);
        // 20.00 in the wallet for 25.00: use what it holds?
        press(MsgDlgBtn.btnYes.getCaption());
        // 25.00 less the 20.00 taken from the wallet leaves 5.00, held as 500 cents, paid next in
        // cash.
        waitFor("the wallet split, its question closed", () -> SaleFlow.getShopCart().Payments.Balance.getMoney() == 500
                && find(root(), MsgDlg.class).isEmpty());
        press("Cash");
        confirmPayment();

        String receipt = receiptText();
        assertTrue(receipt, receipt.contains("Wallet  EUR 20.00\nCash  EUR 5.00\n"));
        assertEquals("both payments reach the back office", 2, lastTransaction().PaymentList.getSize());
        // 20.00 spent from a 20.00 wallet leaves 0 in the back office.
        assertEquals(0, WsBO.media_LookupByMediaCode(ANNA, null).WalletBalance.getMoney());
    }

    @Test
    public void rewardPointsPayTheSale() throws Exception {
        // Balance read from the back office before the sale, in hundredths of a point, to compare
        // after.
        long before = points();
        annasPointsHistory(); // seen before the sale: the account is cached
        PosUi.home();
        press("Coffee");
        checkOut();
        press("Reward points");
        waitFor("the points panel", () -> !find(root(), PlgPayMembershipPoint.DetailPanel.class).isEmpty());
        click(button(find(root(), PlgPayMembershipPoint.DetailPanel.class).get(0), "Reward points"));
        waitFor("the media pickup", () -> !find(root(), FrmMediaPickup.class).isEmpty());
        FrmMediaPickup pickup = find(root(), FrmMediaPickup.class).get(0);
        // setText runs on the Swing thread, and the card code is taken when the pickup's confirm
        // is clicked.
        SwingUtilities.invokeAndWait(() -> find(pickup, JvTouchEdit.class).get(0).setText(ANNA));
        click(enabledByIcon(pickup, OK_ICON));
        PosUi.waitForNewSale();
        // 3.50 at one point a euro, rounded up, is 4 points, paid as 4.00.
        assertTrue(receiptText().contains("Reward points (4)  EUR 4.00\n"));
        // Points are held in hundredths, so 4 points are 400.
        assertEquals("1 point a euro, rounded up", before - 400, points());
        // the points history of her account tells the sale and the points it took
        String code = lastTransaction().TransactionCode.getString();
        annasPointsHistory();
        waitFor("the points history", () -> labels().contains(code));
        assertTrue(labels().toString(), labels().contains("-4.00"));
    }

    /**
     * Searches the accounts by full text for ANNA's account, applies the search and opens the
     * membership tab; clickWhen waits for each button to exist before clicking, so the calls can
     * follow one another without waits between them.
     */
    private static void annasPointsHistory() throws Exception {
        clickWhen(() -> button(root(), AppPOS.aAccSearch.getCaption()));
        waitFor("the search", () -> !find(root(), TPB_AccountSearch.class).isEmpty());
        SwingUtilities.invokeAndWait(() -> find(root(), TPB_AccountSearch.class).get(0).setFullText("rossi"));
        clickWhen(() -> button(root(), CFG.getLang().Common.Apply.getText()));
        clickWhen(() -> PosUi.tab(CFG.getLang().Common.Membership.getText()));
    }

    @Test
    public void concertTicketIsValidOnThePerformanceDay() throws Exception {
        sellConcertTicket(); // tomorrow's concert
        // Result unused; the assertion reads the ticket from the tee buffer instead.
        receiptText();
        // plusDays rolls over month and year ends, and dd/MM/yyyy is the form the ticket prints
        // its date in.
        String day = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // Name, date and 21:00, then the media code, then a validity range that starts and ends on
        // the same day.
        assertTrue(printed(), printed().contains("Open-air concert " + day + " 21:00\n" + lastTransaction().MediaList.getItem(0).MediaCalcCode.getString()
                + "\nValid " + day + " - " + day + "\n"));
    }

    @Test
    public void seasonPassTakesTheEnteredCardAndMakesItsDocument() throws Exception {
        // the season pass is on no tile: its product code, once the products are in
        waitFor("the products", () -> ProductExtCodeCache.findProductIdByCode("PASS") != null);
        manualInput("PASS");
        // The pass's checkout stops at the media input step before payment, so checkOut is given
        // that step to wait for.
        checkOut(SaleFlow.getStepMediaInput());
        waitFor("the code field", () -> !find(root(), TPB_StepMediaInput.class).isEmpty()
                && !find(find(root(), TPB_StepMediaInput.class).get(0), JTextField.class).isEmpty());
        JTextField code = find(find(root(), TPB_StepMediaInput.class).get(0), JTextField.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            code.setText("CARD778899");
            // After setText has put the code in the field, Enter is dispatched straight to it as
            // KEY_PRESSED on the Swing thread.
            code.dispatchEvent(new KeyEvent(code, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        });
        waitFor("the code accepted", () -> enabledByIcon(root(), OK_ICON) != null);
        click(enabledByIcon(root(), OK_ICON));
        pastTab("the generated document step", () -> SaleFlow.getStepAutoGenerateDocs().isActive());
        // The generated document's first sale item carries the template id the pass is set up
        // with.
        assertEquals("00000000-0000-0000-0012-000000000020",
                SaleFlow.getStepAutoGenerateDocs().getLastAutoGeneratedDoc().SaleItemList.getItem(0).AutoGenDocTemplateId.getString());
        // Confirms the generated document step, which leads on to payment.
        click(enabledByIcon(root(), OK_ICON));
        waitFor("the payment step", () -> SaleFlow.getStepPayment().isActive());
        press("Cash");
        confirmPayment();

        receiptText();
        // The back office now links media CARD778899 to the pass's product code.
        DOMediaRef card = WsBO.media_LookupByMediaCode("CARD778899", null);
        assertEquals("the entered card carries the pass", "PASS", card.MainProductCode.getString());
        // Only the printer start marker followed by the pass name is looked for, so the receipt
        // and other documents don't fail the check.
        assertTrue("and no ticket is printed for it", !printed().contains("PRINTER START -----------\nSeason pass"));
    }

    @Test
    public void taxOfTheSaleIsOnTheReceiptAndOnTheBackOfficesReprint() throws Exception {
        sellConcertTicket();
        // 44.00 includes 10% VAT: 44.00 / 1.10 = 40.00 net, so the tax line reads 4.00.
        assertTrue(receiptText().contains("1 x Concert standing  EUR 44.00\nTotal EUR 44.00\nVAT 10%  EUR 4.00\n"));
        manualInput(lastTransaction().TransactionCode.getString()); // the receipt's code read: its transaction
        // The receipt function reprints the transaction found by the code just entered.
        clickWhen(() -> function(root(), CFG.getLang().DocTemplate.TrnReceipt.getText()));
        String reprint = receiptText();
        assertTrue(reprint, reprint.contains("Total EUR 44.00\nVAT 10%  EUR 4.00\nCash  EUR 44.00\n"));
    }

    @Test
    public void saleVoidRefundsWhatWasSettledToTheOriginalPayment() throws Exception {
        sellConcertTicket();
        receiptText();
        // the sale's cart from its transaction, then Void in the cart's menu
        manualInput(lastTransaction().TransactionCode.getString()); // the receipt's code read: its transaction
        clickWhen(() -> function(root(), CFG.getLang().Common.ShopCart.getText()));
        // A set SaleId and present lines mean the stored sale has been loaded into the cart, not
        // just an empty one.
        waitFor("the sale in the cart", () -> !SaleFlow.getShopCart().Reservation.SaleId.isNull() && !SaleFlow.getShopCart().Items.isEmpty());
        // The sale's 4.00 VAT, in cents.
        assertEquals(400, SaleFlow.getShopCart().TotalTax.getMoney());
        clickWhen(() -> enabledByIcon(root(), "font-awesome-\uf0c9"));
        press(CFG.getLang().Common.Void.getText());
        answer(CFG.getLang().Reservation.VoidWindowWarning.getText(), MsgDlgBtn.btnOk.getCaption()); // the concert is within its void window
        waitFor("the sale void step", () -> SaleFlow.getStepSaleVoid().isActive());
        // The settled amount stays the 44.00 paid, 4400 cents, while the void turns the 4.00 VAT
        // into -400.
        assertEquals(4400, SaleFlow.getShopCart().Reservation.SettledAmount.getMoney());
        assertEquals(-400, SaleFlow.getShopCart().TotalTax.getMoney());
        clickWhen(() -> enabledByIcon(root(), OK_ICON));
        // Waits for the payment step and also for its original payments list, which the void pays
        // back to.
        waitFor("the original payments", () -> SaleFlow.getStepPayment().isActive() && !SaleFlow.getStepPayment().getOriginalPaymentList().isEmpty());
        assertEquals("Cash", SaleFlow.getStepPayment().getOriginalPaymentList().get(0).PaymentDesc.getString());
        // The refund is offered to the original cash payment for the full 44.00.
        assertEquals(4400, SaleFlow.getStepPayment().getOriginalPaymentList().get(0).PaymentAmount.getMoney());
        press("Cash");
        confirmPayment();
        // The void's receipt prints the negative VAT.
        assertTrue(receiptText().contains("VAT 10%  EUR -4.00\n"));
    }

    @Test
    public void installmentsAddUpToTheFinancedAmountAndTheFeeIsPaidToday() throws Exception {
        // Two memberships; each press opens a validity calendar that must be confirmed before the
        // line lands in the cart.
        for (int i = 1; i <= 2; i++) {
            press("Annual membership");
            waitFor("the validity", () -> !find(root(), JvCalendar.class).isEmpty());
            clickWhen(() -> enabledByIcon(root(), OK_ICON));
            // Copy of i, because a lambda can only capture an effectively final local.
            int lines = i;
            // The line count must grow by one per pass, so the wait fails if the calendar closes
            // without adding a line.
            waitFor("the line", () -> find(root(), JvCalendar.class).isEmpty() && SaleFlow.getShopCart().Items.getSize() == lines);
        }
        // With memberships in the cart, checkout opens the installment step first.
        checkOut(SaleFlow.getStepInstallment());
        // orElse(null) leaves clickWhen waiting until the option with that label is shown.
        clickWhen(() -> find(root(), TaskPadCheckItem.class).stream()
                .filter(i -> find(i, JvLabel.class).stream().anyMatch(l -> "3 monthly installments".equals(l.getText()))).findFirst().orElse(null));
        waitFor("the plan", () -> labels().contains("EUR 158.40"));
        // 198.00 less 20% down, 2% fee on the financed 158.40 paid today (its cents cut), three installments of it
        assertEquals(3, labels().stream().filter("EUR 52.80"::equals).count());
        // The fee is 2% of 158.40, which is 3.168, cut to 3.16; today's payment is 39.60 + 3.16 =
        // 42.76.
        assertTrue(labels().contains("EUR 3.16") && labels().contains("EUR 42.76"));
        // a cent more paid today: the back office takes it and finances a cent less
        JvLabel today = find(root(), JvLabel.class).stream().filter(l -> "EUR 42.76".equals(l.getText())).findFirst().get();
        // The label has no mouse listener of its own, so the loop climbs to the first ancestor
        // that has one, the clickable block of today's payment.
        Component block = today;
        while (block.getMouseListeners().length == 0)
            block = block.getParent();
        click(block);
        waitFor("the down payment", () -> !find(root(), FrmInput.class).isEmpty());
        SwingUtilities.invokeAndWait(() -> find(find(root(), FrmInput.class).get(0), JTextField.class).get(0).setText("42.77"));
        clickWhen(() -> button(find(root(), FrmInput.class).get(0), CFG.getLang().Common.Ok.getText()));
        // One cent more today, 42.77, leaves 158.40 - 0.01 = 158.39 financed.
        waitFor("the plan again", () -> labels().contains("EUR 42.77") && labels().contains("EUR 158.39"));
        // Ends the test by aborting the installment step on the Swing thread instead of paying.
        SwingUtilities.invokeAndWait(() -> SaleFlow.stepAborted(SaleFlow.getStepInstallment()));
    }

    @Test
    public void tShirtSaleAsksTheBuyersZipCodeAndItIsOnTheReceipt() throws Exception {
        press("Shop");
        press("T-shirt");
        // The options dialog's price caption, 1500 cents shown as 15.00, accepts the default size.
        press(CFG.formatMainCurr(1500)); // the options as they are
        checkOut(SaleFlow.getStepSaleSurvey());
        // the survey's one field is required
        waitFor("the survey", () -> !find(root(), TPB_StepSurvey.class).isEmpty() && !find(find(root(), TPB_StepSurvey.class).get(0), JTextField.class).isEmpty());
        // Confirm is taken before the field is filled, so the press triggers the required field's
        // error.
        JvAppleBtn confirm = enabledByIcon(root(), OK_ICON);
        // invokeLater returns at once, leaving the test thread free to answer the error message.
        SwingUtilities.invokeLater(() -> PosUi.press(confirm)); // its error goes to the Swing thread, as a user's click
        answer("Buyer's zip code", MsgDlgBtn.btnOk.getCaption());
        SwingUtilities.invokeAndWait(() -> find(find(root(), TPB_StepSurvey.class).get(0), JTextField.class).get(0).setText("20121"));
        clickWhen(() -> enabledByIcon(root(), OK_ICON));
        waitFor("the payment step", () -> SaleFlow.getStepPayment().isActive());
        press("Cash");
        confirmPayment();
        String receipt = receiptText();
        // The zip code entered in the survey prints under the total.
        assertTrue(receipt, receipt.contains("1 x T-shirt + Size M  EUR 15.00\nTotal EUR 15.00\nZIP 20121\n"));
    }

    // ---- helpers ----

    /** Sells a concert ticket (40.00 and 10% VAT) for cash. */
    private static void sellConcertTicket() throws Exception {
        // Shows, then the event, then the standing ticket: each press opens the next level.
        press("Shows");
        press("Open-air concert");
        press("Concert standing");
        checkOut();
        press("Cash");
        confirmPayment();
    }

    /**
     * The texts of every showing JvLabel under the window, in find order; polled by the
     * installment and history checks.
     */
    private static List<String> labels() {
        List<String> list = new ArrayList<>();
        for (JvLabel l : find(root(), JvLabel.class))
            list.add(l.getText());
        return list;
    }

    /**
     * First point slot of ANNA's media, read fresh from the back office on each call.
     */
    private static long points() {
        return WsBO.media_LookupByMediaCode(ANNA, null).MembershipPointBalanceList.getItem(0).SlotBalance.getMoney();
    }

    /** The banknote buttons of the payment step. */
    private static List<BtnBase> notes() {
        // Note buttons are told apart by the cash icon and the lack of a caption, which keeps
        // captioned buttons such as payment tiles out.
        List<BtnBase> list = new ArrayList<>();
        for (BtnBase b : find(root(), BtnBase.class))
            if ("pay_cash.png".equals(b.getIconName()) && b.getCaption() == null)
                list.add(b);
        return list;
    }

    /** A card swiped on the keyboard reader: its code and Enter typed to what has the keyboard. */
    private static void swipe(String code) {
        // Each character, then Enter, is posted as a KEY_TYPED event to the main window; AWT
        // requires VK_UNDEFINED as the key code of KEY_TYPED, and the focus manager routes each
        // event to the focus owner.
        for (char c : (code + "\n").toCharArray())
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(FrmMain.getInstance().getWindow(),
                    KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
    }

    /** Clicks the showing button with this caption once it is there, laid out and enabled. */
    private static void press(String caption) throws Exception {
        clickWhen(() -> button(root(), caption));
    }

    /** Runs the checkout tile (once the cart has its lines) and waits for the payment step. */
    private static void checkOut() throws Exception {
        checkOut(SaleFlow.getStepPayment());
    }

    private static void checkOut(Step firstStep) throws Exception {
        // The checkout tile is found by its icon and can be present but disabled, hence waiting
        // for an enabled one.
        waitFor("the checkout tile", () -> enabledByIcon(root(), AppPOS.aCheckOut.getIconName()) != null);
        click(enabledByIcon(root(), AppPOS.aCheckOut.getIconName()));
        pastTab(firstStep.toString(), firstStep::isActive);
    }

    /** Presses confirm on the payment step and waits for the sale to end (back on selection). */
    private static void confirmPayment() throws Exception {
        // Checks the action's enabled state before clicking its button, so the click is not lost
        // on a disabled confirm.
        waitFor("confirm enabled", () -> SaleFlow.getStepPayment().aPaymentConfirm.isEnabled());
        click(enabledByIcon(root(), OK_ICON));
        PosUi.waitForNewSale();
    }

    private static String printed() {
        synchronized (out) {
            // Carriage returns are stripped so expectations written with \n match either line
            // ending.
            return out.toString().replace("\r", "");
        }
    }

}
