/*
 * Drives the running POS screen from the test thread as a cashier would, and checks both the cart
 * held by SaleFlow and the records the back office returns through WsBO. The POS is started and
 * logged in once for the class, and newSale brings every test back to the selection step with an
 * empty cart. The helpers find a button by caption or icon, wait until it is present and enabled,
 * then click it, and wait again for the state that should follow. Text fields and cart owners are
 * set inside SwingUtilities.invokeAndWait, so the change is done on the Swing thread before the
 * test goes on. Each checkout ends in PosUi.waitForNewSale, so the next action starts from a fresh
 * cart.
 */
package com.alvorio.app.pos;

import static com.alvorio.app.pos.PosUi.answer;
import static com.alvorio.app.pos.PosUi.button;
import static com.alvorio.app.pos.PosUi.click;
import static com.alvorio.app.pos.PosUi.confirmStartingFund;
import static com.alvorio.app.pos.PosUi.enabledByIcon;
import static com.alvorio.app.pos.PosUi.find;
import static com.alvorio.app.pos.PosUi.lastTransaction;
import static com.alvorio.app.pos.PosUi.loginAsAdmin;
import static com.alvorio.app.pos.PosUi.message;
import static com.alvorio.app.pos.PosUi.pastTab;
import static com.alvorio.app.pos.PosUi.root;
import static com.alvorio.app.pos.PosUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmVirtualReceipt;
import com.alvorio.app.pos.forms.FrmVoucherRedeem;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.ui.BatchPrintSetupPanel;
import com.alvorio.app.pos.ui.TPB_PortfolioSettlementReceipt;
import com.alvorio.app.pos.ui.TPB_QuickUpgrade;
import com.alvorio.app.pos.ui.TPB_ResSearch;
import com.alvorio.app.pos.ui.TPB_ResSplit;
import com.alvorio.app.pos.ui.TPB_TicketPerformance;
import com.alvorio.app.pos.ui.media.TPB_MediaLookup;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.forms.FrmInput;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOTransaction;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNVoucherStatus;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvCalendar;
import com.alvorio.vcl.JvFunctionPanel;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.backoffice.BackOfficeServer;

/**
 * What is done after a sale on POS1, as a user does it: the media lookup and its
 * tools, ticket void, upgrade, renewal and performance change, voucher redemption, reservations in
 * a print batch; the checkout's warnings of past dates and of a void within the void window, and
 * its stop for a blocked owner. Goods return, transaction correction, the last receipts and the
 * reservation e-mail have their tiles on POS2 (SystemDeviceTest).
 */
public class AfterSaleTest {
    /**
     * Icon name of the confirming button in dialogs, pickups and sale steps, passed to clickIcon;
     * it is matched as a name and never shown.
     */
    private static final String OK_ICON = "font-awesome-\uf00c";
    /**
     * Media codes typed into the media pickup; the tests expect the back office to hold each with
     * the account, products and statuses they assert.
     */
    private static final String ANNA = "10000100000876600000012";
    private static final String JOHN = "10000100000876600000020";
    private static final String ADULT = "10000100000876600000038";
    private static final String LOST = "10000100000876600000046";
    private static final String CONCERT = "10000100000876600000053";
    /** A ticket for last week's concert. */
    private static final String PAST_CONCERT = "10000100000876600000061";
    /**
     * Voucher code typed into the voucher dialog; the test expects one cart line of quantity 2
     * from it.
     */
    private static final String VOUCHER = "30000100000876600000010";

    /**
     * Runs once before all tests, in this order: start the POS, log in as administrator, confirm
     * the starting fund; no test repeats the login.
     */
    @BeforeClass
    public static void start() throws Exception {
        PosUi.start("");
        loginAsAdmin();
        confirmStartingFund();
    }

    /** Each test starts from the main body with an empty cart. */
    @Before
    public void newSale() throws Exception {
        // a test that failed half way leaves its step: it is aborted
        for (int i = 0; i < 5 && !SaleFlow.getStepSelection().isActive(); i++)
            SwingUtilities.invokeAndWait(() -> SaleFlow.stepAborted(SaleFlow.getActiveStep()));
        // The loop aborts at most five active steps, so a step that never leaves cannot keep it
        // running; this wait then holds the test until the selection step is the active one.
        waitFor("the selection step", () -> SaleFlow.getStepSelection().isActive());
        // Emptying the cart and going to the default body run in one Swing task, so both are done
        // before the test presses its first button.
        SwingUtilities.invokeAndWait(() -> {
            SaleFlow.getStepSelection().emptyShopCart();
            Application.tpMain.goToDefault();
        });
    }

    /**
     * Runs after every test of the class and stops the stub back office server.
     */
    @AfterClass
    public static void stop() {
        BackOfficeServer.stop();
    }

    // ---- media lookup and its tools ----

    @Test
    public void lookupShowsTheMediaAndTopUpPutsTheDepositOnTheWallet() throws Exception {
        // The balance is read before the top up, so the final check holds whatever the earlier
        // tests left on the wallet.
        long before = WsBO.media_LookupByMediaCode(ANNA, null).WalletBalance.getMoney();
        lookup(ANNA);
        assertTrue(texts(lookupBody()).containsAll(List.of(ANNA, "Anna Rossi", "Annual membership")));
        function("Top up");
        waitFor("the portfolio line", () -> cartItem(LkSNShopCartItemType.Portfolio) != null);
        // The amount of the portfolio line is entered through the button with this icon, which
        // opens the input that input() fills.
        clickIcon(root(), "font-awesome-\uf155");
        input("30");
        checkOut(true);
        // Typing 30 is expected to raise the balance read through getMoney by 3000, the money
        // values here being counted in hundredths.
        assertEquals(before + 3000, WsBO.media_LookupByMediaCode(ANNA, null).WalletBalance.getMoney());
    }

    @Test
    public void settlementPaysTheWalletBack() throws Exception {
        // The balance before settling is the whole refund: a wallet of 4000 is awaited as a due of
        // -4000, and 0 after checkout.
        long balance = WsBO.media_LookupByMediaCode(ANNA, null).WalletBalance.getMoney();
        lookup(ANNA);
        function("Settle");
        waitFor("the refund in the cart", () -> SaleFlow.getShopCart().TotalDue.getMoney() == -balance);
        // the settlement page comes on the Swing thread, where a checkout pressed first leaves it unshown
        waitFor("the settlement page", () -> Application.tpMain.isActiveBody(TPB_PortfolioSettlementReceipt.class));
        checkOut(true);
        assertEquals(0, WsBO.media_LookupByMediaCode(ANNA, null).WalletBalance.getMoney());
    }

    @Test
    public void mergeMovesTheOtherMediaIntoThePortfolio() throws Exception {
        // The portfolio id of the surviving media, read before the merge, is what the lost media
        // must carry afterwards.
        String portfolioId = WsBO.media_LookupByMediaCode(JOHN, null).PortfolioId.getString();
        lookup(JOHN);
        function("Merge");
        waitFor("the portfolio line", () -> cartItem(LkSNShopCartItemType.Portfolio) != null);
        clickIcon(root(), "font-awesome-\uf463");
        pickup(LOST);
        // No cash step: the merge is checked out without paying, then the lost media is looked up
        // again in the back office.
        checkOut(false);
        DOMediaRef merged = WsBO.media_LookupByMediaCode(LOST, null);
        assertEquals(portfolioId, merged.PortfolioId.getString());
        assertEquals("John Smith", merged.AccountName.getString());
        // the page links to the merged portfolio's media; the next lookup on the page shows its own
        String links = CFG.getLang().Common.PortfolioMedias.getText();
        lookup(JOHN);
        waitFor("the portfolio links", () -> texts(lookupBody()).contains(links));
        clickIcon(root(), "font-awesome-\uf463");
        pickup(ADULT);
        waitFor("the lookup of " + ADULT, () -> texts(lookupBody()).contains(ADULT));
        // The links text shows on the lookup page only when the looked up media's own portfolio
        // holds more than one media, so both sides must agree.
        assertEquals(WsBO.media_LookupByMediaCode(ADULT, null).PortfolioMediaCount.getInt() > 1, texts(lookupBody()).contains(links));
    }

    @Test
    public void reissueBlocksTheOldMediaAndPrintsANewOne() throws Exception {
        // A fresh ticket is sold first, so the reissue never touches a media another test relies
        // on.
        String code = sellAdultTicket();
        lookup(code);
        function("Reissue");
        waitFor("the media line", () -> cartItem(LkSNShopCartItemType.Media) != null);
        // The reissue asks for a transaction reason; checkOut waits for that step and confirms it
        // with the OK icon before the new sale.
        checkOut(false, () -> SaleFlow.getStepTransactionReason().isActive(), OK_ICON);
        DOMediaRef old = WsBO.media_LookupByMediaCode(code, null);
        assertTrue(old.MediaStatus.isLookup(LkSNTicketStatus.BlockedDamaged));
        // Two media in the portfolio after the reissue: the blocked old one and the new one
        // printed.
        assertEquals(2, old.PortfolioMediaCount.getInt());
    }

    // ---- ticket void, upgrade, renewal, performance change; goods return ----

    @Test
    public void voidRefundsTheTicketToItsPayment() throws Exception {
        String code = sellAdultTicket();
        lookup(code);
        function("Void");
        // The adult day ticket sells for 2500, so its void is awaited as a due of -2500.
        waitFor("the void line", () -> SaleFlow.getShopCart().TotalDue.getMoney() == -2500);
        // The checkout is pressed here to read the original payments on the payment step;
        // checkOut(true) then finds that step active and skips its own press.
        clickIcon(root(), AppPOS.aCheckOut.getIconName());
        waitFor("the original payments", () -> SaleFlow.getStepPayment().isActive() && !SaleFlow.getStepPayment().getOriginalPaymentList().isEmpty());
        // The refund goes back to the cash payment that sellAdultTicket made.
        assertEquals("Cash", SaleFlow.getStepPayment().getOriginalPaymentList().get(0).PaymentDesc.getString());
        checkOut(true);
        assertTrue(WsBO.media_LookupByMediaCode(code, null).MainTicketStatus.isLookup(LkSNTicketStatus.Voided));
    }

    @Test
    public void voidOfATicketForAPastPerformanceWarnsAndCanBeAborted() throws Exception {
        // The ticket's performance is in the past, so the checkout of its void shows the old dates
        // warning.
        lookup(PAST_CONCERT);
        function("Void");
        waitFor("the void line", () -> cartItem(LkSNShopCartItemType.Ticket) != null);
        clickIcon(root(), AppPOS.aCheckOut.getIconName());
        String warning = CFG.getLang().Performance.ShopCartOldDatesWarning.getText();
        // Answering abort must leave the cart as it was: the void line stays and the ticket is
        // still active in the back office.
        answer(warning, MsgDlgBtn.btnAbort.getCaption());
        waitFor("the cart", () -> SaleFlow.getStepSelection().isActive() && message(warning) == null);
        assertTrue(cartItem(LkSNShopCartItemType.Ticket) != null);
        assertTrue(WsBO.media_LookupByMediaCode(PAST_CONCERT, null).MainTicketStatus.isLookup(LkSNTicketStatus.Active));
    }

    @Test
    public void upgradeReplacesTheTicketForTheFlatRate() throws Exception {
        String code = sellAdultTicket();
        lookup(code);
        function("Upgrade");
        waitFor("the ticket line", () -> cartItem(LkSNShopCartItemType.Ticket) != null && SaleFlow.getStepSelection().getSelItem() != null);
        // Home shows the product tiles, where the membership is pressed as the upgrade target.
        PosUi.home();
        press("Annual membership");
        confirmValidity();
        // The upgrade charges the difference: membership 9900 minus the adult ticket's 2500 gives
        // a due of 7400.
        waitFor("the upgrade rate", () -> SaleFlow.getShopCart().TotalDue.getMoney() == 7400);
        // the ticket's cash payment is no original payment of an upgrade (a void's list only)
        clickIcon(root(), AppPOS.aCheckOut.getIconName());
        // The membership first asks for an installment plan, confirmed here with OK;
        // checkOut(true) then arrives with the payment step already active.
        pastTab("the plan", () -> SaleFlow.getStepInstallment().isActive());
        clickIcon(root(), OK_ICON);
        // The Cash button must be shown, not only present, before the original payment list is
        // read.
        waitFor("the payment", () -> SaleFlow.getStepPayment().isActive() && button(root(), "Cash") != null && button(root(), "Cash").isShowing());
        assertTrue(SaleFlow.getStepPayment().getOriginalPaymentList().isEmpty());
        checkOut(true);
        DOMediaRef media = WsBO.media_LookupByMediaCode(code, null);
        assertEquals("Annual membership", media.MainProductName.getString());
        // After the upgrade the ticket carries the membership's full price of 9900, not the 7400
        // paid.
        assertEquals(9900, media.MainTicketPrice.getMoney());
        assertTrue(media.MainTicketUpgrade.getBoolean());
    }

    @Test
    public void quickUpgradeOffersWhatTheTicketUpgradesTo() throws Exception {
        lookup(ADULT);
        function("Upgrade");
        waitFor("the ticket line", () -> cartItem(LkSNShopCartItemType.Ticket) != null && SaleFlow.getStepSelection().getSelItem() != null);
        // the ticket's details are its quick upgrades (asked again while the upgrade goes back from them)
        waitFor("the quick upgrades", () -> {
            if (Application.tpMain.getActiveBody() instanceof TPB_QuickUpgrade)
                return !quickUpgrades().isEmpty();
            if (enabledByIcon(root(), "font-awesome-\uf054") != null)
                PosUi.press(enabledByIcon(root(), "font-awesome-\uf054"));
            return false;
        });
        // The first product of the quick upgrade page is taken; the test expects it to be the
        // membership, priced like the upgrade above.
        click(quickUpgrades().get(0));
        waitFor("the upgrade rate", () -> SaleFlow.getShopCart().TotalDue.getMoney() == 7400);
        assertEquals("Annual membership", cartItem(LkSNShopCartItemType.Ticket).Items.getItem(0).ProductName.getString());
        // home, then checkout: the checkout tile still on screen takes no second press
        PosUi.home();
        // The button is kept across the click so its state can be read after the sale moves to the
        // plan step.
        JvAppleBtn checkout = enabledByIcon(root(), AppPOS.aCheckOut.getIconName());
        click(checkout);
        waitFor("the plan", () -> SaleFlow.getStepInstallment().isActive());
        // The checkout tile must be disabled once the plan step is active, so a second press
        // cannot start another checkout.
        assertTrue(!checkout.isEnabled());
    }

    @Test
    public void membershipOfAMemberCardGoesToTheCart() throws Exception {
        lookup(JOHN);
        // The Membership row exists on this card's lookup but must be disabled; the other member's
        // card enables it.
        waitFor("the functions", () -> functionPanel("Membership") != null);
        assertTrue("no membership on John's card", !functionPanel("Membership").isEnabled());
        PosUi.home();
        lookup(ANNA);
        function("Membership");
        // The membership is awaited by the ticket code the cart's membership ticket must carry.
        waitFor("the membership", () -> SaleFlow.getShopCart().MembershipTicket.TicketCode.isSameString("SEED-1"));
    }

    @Test
    public void renewalStartsTheNewTicketTheDayAfterTheOldOneEnds() throws Exception {
        lookup(ANNA);
        function("Renew");
        waitFor("the ticket line", () -> cartItem(LkSNShopCartItemType.Ticket) != null && SaleFlow.getStepSelection().getSelItem() != null);
        press("Annual membership");
        confirmValidity();
        // A renewal is charged at the membership's full 9900, with no old ticket to deduct.
        waitFor("the renewal price", () -> SaleFlow.getShopCart().TotalDue.getMoney() == 9900);
        checkOut(true);
        DOPortfolio portfolio = WsBO.portfolio_LookupByPortfolioId(WsBO.media_LookupByMediaCode(ANNA, null).PortfolioId.getString());
        // The portfolio's ticket list is read by position: index 0 the old ticket, index 1 the
        // renewal.
        DOPortfolio.DOTicket old = portfolio.TicketList.getItem(0);
        DOPortfolio.DOTicket renewed = portfolio.TicketList.getItem(1);
        assertEquals(renewed.TicketId.getString(), old.RenewDstTicketId.getString());
        // The old ticket points to the renewal, and the renewal starts the day after the old end:
        // an end on day D gives a start on D+1.
        assertTrue(renewed.ValidDateFrom.getDate2().isSameDay(old.ValidDateTo.getDate2().addDays(1)));
    }

    @Test
    public void performanceChangeMovesTheTicketToTheChosenPerformance() throws Exception {
        lookup(CONCERT);
        function("Change performance");
        waitFor("the performance page", () -> Application.tpMain.getActiveBody() instanceof TPB_TicketPerformance);
        // the ticket's performance is removed, then one of its event chosen
        press("Open-air concert");
        waitFor("the remove question", () -> !find(root(), MsgDlg.class).isEmpty());
        click(button(find(root(), MsgDlg.class).get(0), MsgDlgBtn.btnYes.getCaption()));
        waitFor("the performance removed", () -> SaleFlow.getShopCart().Items.getItem(0).PerformanceList.isEmpty());
        press("Open-air concert");
        // The event is expected to list two performances; the second row is chosen, which the
        // check below places eight days from today.
        waitFor("the performances", () -> performanceRows().size() == 2);
        click(performanceRows().get(1));
        waitFor("the new performance", () -> !SaleFlow.getShopCart().Items.getItem(0).PerformanceList.isEmpty());
        checkOut(false);
        DOMediaRef media = WsBO.media_LookupByMediaCode(CONCERT, null);
        assertTrue(media.MainTicketPerformanceDateTimeFrom.getDate2().isSameDay(JvDate2.date().addDays(8)));
    }

    // ---- voucher redemption ----

    @Test
    public void voucherRedemptionIssuesItsTicketsAndUsesItUp() throws Exception {
        // The voucher dialog is opened from its toolbar caption; its first touch edit takes the
        // code on the Swing thread.
        press(AppPOS.aVoucherRedeem.getCaption());
        waitFor("the voucher dialog", () -> !find(root(), FrmVoucherRedeem.class).isEmpty());
        FrmVoucherRedeem frm = find(root(), FrmVoucherRedeem.class).get(0);
        SwingUtilities.invokeAndWait(() -> find(frm, JvTouchEdit.class).get(0).setText(VOUCHER));
        clickIcon(frm, OK_ICON);
        // The wait needs both the voucher line and its single item, so the quantity is read only
        // once the line is filled.
        waitFor("the voucher's tickets", () -> cartItem(LkSNShopCartItemType.Voucher) != null
                && cartItem(LkSNShopCartItemType.Voucher).Items.getSize() == 1);
        assertEquals(2, cartItem(LkSNShopCartItemType.Voucher).Items.getItem(0).Quantity.getInt());
        checkOut(false);
        // The voucher is used up, its redemption issued two tickets, and no voucher of the sale is
        // waiting to be printed.
        assertTrue(WsBO.account_LoadEntVoucher(null, VOUCHER).Voucher.VoucherStatus.isLookup(LkSNVoucherStatus.Redeemed));
        DOTransaction trn = lastTransaction();
        assertEquals(2, trn.TicketList.getSize());
        assertEquals("no gift voucher is sold", 0, WsBO.voucher_GetToBePrinted(trn.SaleCode.getString()).VoucherIDs.getArray().length);
    }

    // ---- reservations: print batch ----

    @Test
    public void reservationPutInABatchIsPrintedByIt() throws Exception {
        // The cart's owner is set by account id on the Swing thread; the sale then waits until the
        // cart carries the account.
        SwingUtilities.invokeAndWait(() -> SaleFlow.getStepSelection().setOwnerAccount("00000000-0000-0000-000D-000000000001"));
        waitFor("the account", () -> !SaleFlow.getShopCart().AccountId.isNull());
        press("Adult day ticket");
        checkOut(false);
        // The checked out sale is loaded back from the cart menu as the last reservation.
        recentReservation();
        waitFor("the reservation", () -> !SaleFlow.getShopCart().Reservation.SaleId.isNull());
        // its media is not printed yet: not now
        waitFor("the print question", () -> !find(root(), MsgDlg.class).isEmpty());
        // The reservation's media are not printed yet, so it asks to print them; No keeps them
        // unprinted for the batch.
        click(button(find(root(), MsgDlg.class).get(0), MsgDlgBtn.btnNo.getCaption()));
        String saleId = SaleFlow.getShopCart().Reservation.SaleId.getString();
        // print, then print batch (the same button), with batch number 1 of today from its options
        String print = CFG.getLang().Reservation.Flag_Print.getText().toLowerCase();
        press(print);
        waitFor("print wished", () -> SaleFlow.getShopCart().Reservation.WishedPrint.getBoolean());
        press(print);
        press(CFG.getLang().Common.Options.getText().toLowerCase());
        waitFor("the batch options", () -> !find(root(), BatchPrintSetupPanel.class).isEmpty());
        // In the batch options the button with this icon sets the batch number, which the test
        // expects to be 1, and OK closes the panel.
        clickIcon(find(root(), BatchPrintSetupPanel.class).get(0), "font-awesome-\uf067");
        clickIcon(find(root(), BatchPrintSetupPanel.class).get(0), OK_ICON);
        waitFor("batch 1", () -> SaleFlow.getShopCart().Reservation.BatchNumber.getInt() == 1);
        // With a batch set the cart shows the batch action and hides the print action.
        assertTrue(SaleFlow.getShopCart().ActionResBat.Visible.getBoolean() && !SaleFlow.getShopCart().ActionResPrn.Visible.getBoolean());
        // the fiscal date, which is the day before until the switch hour
        JvDate2 day = SaleFlow.getShopCart().Reservation.BatchDate.getDate2();
        checkOut(true);
        // The sale id is accepted in upper case or as read, whichever form the batch search
        // returns.
        assertTrue(List.of(WsBO.sale_SearchBatch(day, 1)).contains(saleId.toUpperCase()) || List.of(WsBO.sale_SearchBatch(day, 1)).contains(saleId));
    }

    @Test
    public void reservationMediaNotPrintedArePrintedWhenAsked() throws Exception {
        // Two tickets make two media, which the print question waits for as the reservation's
        // unprinted count.
        SwingUtilities.invokeAndWait(() -> SaleFlow.getStepSelection().setOwnerAccount("00000000-0000-0000-000D-000000000001"));
        waitFor("the account", () -> !SaleFlow.getShopCart().AccountId.isNull());
        press("Adult day ticket");
        press("Adult day ticket");
        checkOut(false);
        recentReservation();
        waitFor("the print question", () -> !find(root(), MsgDlg.class).isEmpty() && SaleFlow.getShopCart().Reservation.NotPrintedMediaCount.getInt() == 2);
        String saleId = SaleFlow.getShopCart().Reservation.SaleId.getString();
        // Answering Yes prints them, and the reloaded reservation must then have no unprinted
        // media.
        click(button(find(root(), MsgDlg.class).get(0), MsgDlgBtn.btnYes.getCaption()));
        PosUi.waitForNewSale();
        assertEquals("both media printed", 0, WsBO.shopCart_LoadShopCart(saleId).Reservation.NotPrintedMediaCount.getInt());
    }

    @Test
    public void splitTakesTheChosenUnitsIntoANewSaleThatIsPaid() throws Exception {
        // A second account id, so this reservation is kept apart from those of the print tests.
        SwingUtilities.invokeAndWait(() -> SaleFlow.getStepSelection().setOwnerAccount("00000000-0000-0000-000D-000000000002"));
        waitFor("the account", () -> !SaleFlow.getShopCart().AccountId.isNull());
        press("Adult day ticket");
        press("Adult day ticket");
        checkOut(false);
        recentReservation();
        // The two tickets make one cart line of quantity 2, which is the line the split page
        // divides.
        waitFor("the reservation", () -> SaleFlow.getShopCart().Items.getSize() == 1);
        String saleId = SaleFlow.getShopCart().Reservation.SaleId.getString();
        waitFor("the print question", () -> !find(root(), MsgDlg.class).isEmpty());
        click(button(find(root(), MsgDlg.class).get(0), MsgDlgBtn.btnNo.getCaption()));
        // one of the two units, with the line's + (its quantity step), into a new sale
        clickIcon(root(), "font-awesome-\uf0c9");
        press("Split");
        waitFor("the split page", () -> Application.tpMain.getActiveBody() instanceof TPB_ResSplit);
        // On the split page the button with this icon raises the split quantity by one unit; the
        // second Split press makes the new sale.
        clickIcon(Application.tpMain.getActiveBody(), "font-awesome-\uf067");
        press("Split");
        // The split cart is a new sale with no reservation id, due 2500 for the one unit taken
        // out.
        waitFor("the split cart", () -> SaleFlow.getShopCart().Reservation.SaleId.isNull() && SaleFlow.getShopCart().TotalDue.getMoney() == 2500);
        // Any question shown by the split is answered No before the checkout.
        for (MsgDlg dlg : find(root(), MsgDlg.class))
            click(button(dlg, MsgDlgBtn.btnNo.getCaption()));
        checkOut(true);
        // The original reservation keeps the other unit: 2500 of its former 5000.
        assertEquals(2500, WsBO.shopCart_LoadShopCart(saleId).TotalAmount.getMoney());
        // The split sale is found from the PNR of the last payment, then loaded as a cart to check
        // its quantity and paid flag.
        DOShopCart split = WsBO.shopCart_LoadShopCart(WsBO.sale_find(SaleFlow.getLastTransPayment().PNR).getItem(0).SaleId.getString());
        assertEquals(1, split.Items.getItem(0).Quantity.getInt());
        assertTrue(split.Reservation.Paid.getBoolean());
    }

    @Test
    public void voidOfAReservationWithinItsVoidWindowWarns() throws Exception {
        // The reservation is found by full text search and loaded into the cart; the expected one
        // lies within its void window.
        reservation("Smith Open-air concert");
        clickIcon(root(), "font-awesome-\uf0c9");
        press(CFG.getLang().Common.Void.getText());
        String warning = CFG.getLang().Reservation.VoidWindowWarning.getText();
        answer(warning, MsgDlgBtn.btnAbort.getCaption());
        waitFor("the cart", () -> SaleFlow.getStepSelection().isActive() && message(warning) == null);
        // the loaded order is left with the toolbar's X: a new sale
        clickIcon((Container) Application.tpToolbar, "font-awesome-\uf00d");
        answer(CFG.getLang().Common.EmptyShopCart.getText(), MsgDlgBtn.btnYes.getCaption());
        waitFor("a new sale", () -> SaleFlow.getShopCart().Items.isEmpty() && SaleFlow.getShopCart().Reservation.SaleId.isNull());
        assertEquals(0, SaleFlow.getShopCart().TotalDue.getMoney());
        // After leaving the reservation the tax exemption tile must be enabled again.
        assertTrue("the tax exemption tile as after login", button(root(), AppPOS.aTaxExempt.getCaption()).isEnabled());
    }

    @Test
    public void reservationOfABlockedAccountStopsAtCheckout() throws Exception {
        // The reservation of the blocked owner loads, but its checkout must stop with the inactive
        // owner error.
        reservation("neri");
        clickIcon(root(), AppPOS.aCheckOut.getIconName());
        // The error text is formatted with the owner's name, as the dialog shows it.
        String error = CFG.getLang().Reservation.OwnerAccountInactiveError.getText(new String[] { "Paolo Neri" });
        answer(error, MsgDlgBtn.btnOk.getCaption());
        waitFor("the cart", () -> SaleFlow.getStepSelection().isActive() && message(error) == null);
        // Stopping leaves the cart untouched: the due stays at the reservation's 5000.
        assertEquals(5000, SaleFlow.getShopCart().TotalDue.getMoney());
    }

    // ---- helpers ----

    /** The dialog (or popup) the component is shown in. */
    private static Container dialogOf(Component c) {
        // Walks up the parents until a BoardDialogBase or the top component; with no such dialog
        // the top container is returned.
        while (!(c instanceof BoardDialogBase) && c.getParent() != null)
            c = c.getParent();
        return (Container) c;
    }

    /**
     * Only meaningful when the active body is the media lookup; lookup() waits for that before
     * this is used.
     */
    private static TPB_MediaLookup lookupBody() {
        return (TPB_MediaLookup) Application.tpMain.getActiveBody();
    }

    /** Looks the media up with the toolbar's media lookup, as a user reads it. */
    private static void lookup(String code) throws Exception {
        // Done only when the lookup page shows the code itself among its labels, so the data of
        // the previous lookup is not taken for this one.
        press(AppPOS.aMediaLookup.getCaption());
        pickup(code);
        waitFor("the lookup of " + code, () -> Application.tpMain.getActiveBody() instanceof TPB_MediaLookup
                && texts(lookupBody()).contains(code));
    }

    /** Finds the reservation with the toolbar's reservation search: the one found goes to the cart. */
    private static void reservation(String text) throws Exception {
        // The search body's text is set on the Swing thread, and Apply loads the reservation found
        // into the cart.
        press(AppPOS.aResSearch.getCaption());
        waitFor("the search", () -> !find(root(), TPB_ResSearch.class).isEmpty());
        SwingUtilities.invokeAndWait(() -> find(root(), TPB_ResSearch.class).get(0).setFullText(text));
        press("Apply");
        waitFor("the reservation", () -> !SaleFlow.getShopCart().Reservation.SaleId.isNull());
    }

    /** Loads the last reservation from the cart's menu. */
    private static void recentReservation() throws Exception {
        // The button with this icon opens the cart menu, where the last reservation is found by
        // its caption.
        clickIcon(root(), "font-awesome-\uf0c9");
        press(CFG.getLang().Reservation.LastReservation.getText());
    }

    /** Types the code in the media pickup and confirms. */
    private static void pickup(String code) throws Exception {
        // Waits for the pickup to open, types the code on the Swing thread, confirms, then waits
        // for it to close, so callers never see a stale pickup.
        waitFor("the media pickup", () -> !find(root(), FrmMediaPickup.class).isEmpty());
        FrmMediaPickup pickup = find(root(), FrmMediaPickup.class).get(0);
        SwingUtilities.invokeAndWait(() -> find(pickup, JvTouchEdit.class).get(0).setText(code));
        clickIcon(pickup, OK_ICON);
        waitFor("the pickup to close", () -> find(root(), FrmMediaPickup.class).isEmpty());
    }

    /** Clicks the function row (tools of the media lookup) with this caption. */
    private static void function(String caption) throws Exception {
        // A one-slot array lets the lambda hand the panel it found back to this method, since a
        // lambda cannot assign a local.
        JvFunctionPanel[] p = new JvFunctionPanel[1];
        waitFor(caption, () -> (p[0] = functionPanel(caption)) != null && p[0].isEnabled());
        click(p[0]);
    }

    /**
     * The first function panel whose labels include the caption exactly, or null when none is
     * shown yet.
     */
    private static JvFunctionPanel functionPanel(String caption) {
        for (JvFunctionPanel p : find(root(), JvFunctionPanel.class))
            if (texts(p).contains(caption))
                return p;
        return null;
    }

    /**
     * Fills the first text field of the input dialog, presses its OK caption, and waits for the
     * dialog to close.
     */
    private static void input(String text) throws Exception {
        waitFor("the input", () -> !find(root(), FrmInput.class).isEmpty());
        FrmInput frm = find(root(), FrmInput.class).get(0);
        SwingUtilities.invokeAndWait(() -> find(frm, JTextField.class).get(0).setText(text));
        click(button(frm, CFG.getLang().Common.Ok.getText()));
        waitFor("the input to close", () -> find(root(), FrmInput.class).isEmpty());
    }

    /** Confirms the validity dates the membership asks for. */
    private static void confirmValidity() throws Exception {
        // The calendar's dialog is found by walking up from the calendar, and its OK icon confirms
        // the dates it proposes.
        waitFor("the validity", () -> !find(root(), JvCalendar.class).isEmpty());
        clickIcon(dialogOf(find(root(), JvCalendar.class).get(0)), OK_ICON);
        waitFor("the validity to close", () -> find(root(), JvCalendar.class).isEmpty());
    }

    /** Sells an adult day ticket for cash and returns the code of the media printed for it. */
    private static String sellAdultTicket() throws Exception {
        // The ticket is paid in cash; the receipt windows are closed before the media code is read
        // from the last transaction.
        press("Adult day ticket");
        checkOut(true);
        closeReceipts();
        return lastTransaction().MediaList.getItem(0).MediaCalcCode.getString();
    }

    /**
     * Waits for an enabled button with this caption anywhere on screen, then clicks it.
     */
    private static void press(String caption) throws Exception {
        JvAppleBtn[] b = new JvAppleBtn[1];
        waitFor(caption, () -> (b[0] = button(root(), caption)) != null && b[0].isEnabled());
        click(b[0]);
    }

    /**
     * Shortcut for a checkout with no extra step.
     */
    private static void checkOut(boolean pay) throws Exception {
        checkOut(pay, null, null);
    }

    /**
     * Runs the checkout tile; pays the due in cash on the payment step when pay, after confirming an
     * extra step (shown when step holds) with the button of that icon; waits for the new sale.
     */
    private static void checkOut(boolean pay, BooleanSupplier step, String stepIcon) throws Exception {
        // A payment step already active means the caller pressed checkout itself; pressing it
        // again is skipped.
        if (!SaleFlow.getStepPayment().isActive())
            clickIcon(root(), AppPOS.aCheckOut.getIconName());
        // The extra step, when asked for, is confirmed before the payment, in the order the sale
        // shows them.
        if (step != null) {
            pastTab("the step", step);
            clickIcon(root(), stepIcon);
        }
        if (pay) {
            // a product sold in installments first asks for the plan: none
            pastTab("the payment", () -> SaleFlow.getStepPayment().isActive() || SaleFlow.getStepInstallment().isActive());
            // Only the plan step is confirmed with OK; on the payment step nothing is clicked
            // here.
            if (SaleFlow.getStepInstallment().isActive())
                clickIcon(root(), OK_ICON);
            pastTab("the payment", () -> SaleFlow.getStepPayment().isActive());
            press("Cash");
            // Cash is pressed first; OK is clicked only once the payment can be confirmed.
            waitFor("confirm enabled", () -> SaleFlow.getStepPayment().aPaymentConfirm.isEnabled());
            clickIcon(root(), OK_ICON);
        }
        // Every checkout, paid or not, waits for the new sale so the next action starts from an
        // empty cart.
        PosUi.waitForNewSale();
    }

    /**
     * The first cart item of this type, or null when the cart has none; callers wait on it rather
     * than assume it is there.
     */
    private static DOShopCart.DOShopCartItem cartItem(LookupItem type) {
        for (DOShopCart.DOShopCartItem item : SaleFlow.getShopCart().Items)
            if (item.ShopCartItemType.isLookup(type))
                return item;
        return null;
    }

    /** The products of the quick upgrade page. */
    private static List<TaskPadListItem> quickUpgrades() {
        // Matched by simple class name, so only the product rows of the page are taken from all
        // its list items.
        List<TaskPadListItem> list = new ArrayList<>();
        for (TaskPadListItem item : find(root(), TaskPadListItem.class))
            if (item.getClass().getSimpleName().equals("ProductItemPanel"))
                list.add(item);
        return list;
    }

    /** The rows of the performances of the event page. */
    private static List<TaskPadListItem> performanceRows() {
        // Matched by simple class name, so only the performance rows are taken, in their screen
        // order.
        List<TaskPadListItem> list = new ArrayList<>();
        for (TaskPadListItem item : find(root(), TaskPadListItem.class))
            if (item.getClass().getSimpleName().equals("TPLI_Performance"))
                list.add(item);
        return list;
    }

    /** The button of the e-mail page with this text. */
    private static void closeReceipts() throws Exception {
        // Disposes every open FrmVirtualReceipt window on the Swing thread, so no receipt stays
        // over the next screens.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof FrmVirtualReceipt)
                    w.dispose();
        });
    }

    /**
     * The texts of all JvLabel components under root, in the order find returns them; contains on
     * it compares exact strings.
     */
    private static List<String> texts(Container root) {
        List<String> list = new ArrayList<>();
        for (JvLabel l : find(root, JvLabel.class))
            list.add(l.getText());
        return list;
    }

    /** Clicks the enabled button with this icon under root once it is there. */
    private static void clickIcon(Container root, String iconName) throws Exception {
        // A one-slot array lets the lambda keep the button it found for the click after the wait.
        JvAppleBtn[] b = new JvAppleBtn[1];
        waitFor(iconName, () -> (b[0] = enabledByIcon(root, iconName)) != null);
        click(b[0]);
    }

}
