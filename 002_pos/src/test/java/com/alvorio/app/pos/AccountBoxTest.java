/*
 * Runs the live POS through its Swing screens to check account, box, installment, tab, report and
 * resource flows end to end. Each test clicks and types through PosUi helpers, and it changes
 * component text inside invokeAndWait. It waits for the screen to reach an expected state. It then
 * reads the result straight from the back office through WsBO and asserts on what was stored. All
 * tests share one application session, opened once by start, and stop shuts down the
 * BackOfficeServer stub. Data that one test saves stays in the back office for the tests after it,
 * such as a phone number, deposits, notes or a closed tab. The helpers at the end find components
 * by class, exact text or icon name in the current component tree. They return null when nothing
 * matches, so waitFor and clickWhen can keep polling them.
 */
package com.alvorio.app.pos;

import static com.alvorio.app.pos.PosUi.button;
import static com.alvorio.app.pos.PosUi.click;
import static com.alvorio.app.pos.PosUi.confirmStartingFund;
import static com.alvorio.app.pos.PosUi.clickWhen;
import static com.alvorio.app.pos.PosUi.enabledByIcon;
import static com.alvorio.app.pos.PosUi.find;
import static com.alvorio.app.pos.PosUi.function;
import static com.alvorio.app.pos.PosUi.loginAsAdmin;
import static com.alvorio.app.pos.PosUi.pastTab;
import static com.alvorio.app.pos.PosUi.root;
import static com.alvorio.app.pos.PosUi.row;
import static com.alvorio.app.pos.PosUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmAddNote;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.ui.FrmOpentabDetails;
import com.alvorio.app.pos.ui.RptSalesByLocation;
import com.alvorio.app.pos.ui.TPB_BoxDeposit;
import com.alvorio.app.pos.ui.TPB_ForeignCurrencyExchange;
import com.alvorio.app.pos.ui.TPB_ResourceHandOver;
import com.alvorio.app.pos.ui.TPB_ResourceReturn;
import com.alvorio.app.pos.ui.TPB_RptContainer;
import com.alvorio.app.pos.ui.TPB_VirtualApt;
import com.alvorio.app.pos.ui.account.TPB_AccountEdit;
import com.alvorio.app.pos.ui.account.TPB_AccountSearch;
import com.alvorio.app.pos.ui.account.TPB_InstallmentContract;
import com.alvorio.app.pos.ui.media.TPB_MediaLookup;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Account;
import com.alvorio.forms.FrmInput;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Account;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOBox;
import com.alvorio.ticket.dataobject.DOInstallmentContract;
import com.alvorio.ticket.dataobject.DOOpentabRef;
import com.alvorio.ticket.dataobject.DOSalePayment;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNBoxDepositType;
import com.alvorio.ticket.lookup.LkSNCreditStatus;
import com.alvorio.ticket.lookup.LkSNInstallmentContractStatus;
import com.alvorio.ticket.lookup.LkSNInstallmentStatus;
import com.alvorio.ticket.lookup.LkSNMetaFieldType;
import com.alvorio.ticket.lookup.LkSNOpentabStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFormPanel;
import com.alvorio.vcl.JvFunctionPanel;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTextArea;
import com.alvorio.vcl.JvTouchEdit;
import com.alvorio.vcl.pref.JvPrefEditorComplex;
import com.alvorio.vcl.pref.JvPrefEditorList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.backoffice.BackOfficeServer;

/**
 * Accounts and the box as a user runs them: account search, edit, add, notes and
 * the recent account; installment contracts; box deposits and foreign exchange; reports (their PDF
 * is a tile of POS2: SystemDeviceTest); open tabs on tables; resource hand-over and return and the
 * virtual access point.
 */
public class AccountBoxTest {
    /**
     * Icon name of the confirm button. Forms of very different kinds are confirmed by finding the
     * enabled component with this icon.
     */
    private static final String OK_ICON = "font-awesome-\uf00c";
    /**
     * Id of the seeded account that the search for "rossi" opens. Tests use it to load the account
     * back from the back office, to search its notes and to check who owns the cart.
     */
    private static final String ANNA = "00000000-0000-0000-000D-000000000001";
    /**
     * Media code of a card of the ANNA account. It is the label of that account's portfolio, the
     * code whose wallet balance is read, and the code typed at the gate.
     */
    private static final String ANNA_CARD = "10000100000876600000012";
    /**
     * Id of the account that the search for "greenfield" opens, whose credit line pays the
     * transaction posted in the credit test.
     */
    private static final String SCHOOL = "00000000-0000-0000-000D-000000000003";

    /**
     * Runs once for the whole class in a fixed order: the application is started, the admin logs
     * in, and then the starting fund is confirmed.
     */
    @BeforeClass
    public static void start() throws Exception {
        PosUi.start("");
        loginAsAdmin();
        confirmStartingFund();
    }

    /**
     * Stops the back office stub after the last test has run.
     */
    @AfterClass
    public static void stop() {
        BackOfficeServer.stop();
    }

    /** Each test starts on the main body with an empty cart. */
    @Before
    public void home() throws Exception {
        // The wait comes first so the cart is emptied only after the flow is back on the selection
        // step. The cart is then emptied and the default body shown in one call on the event
        // thread.
        waitFor("the selection step", () -> SaleFlow.getStepSelection().isActive());
        SwingUtilities.invokeAndWait(() -> {
            SaleFlow.getStepSelection().emptyShopCart();
            Application.tpMain.goToDefault();
        });
    }

    /**
     * Edits the phone of the ANNA account on screen, saves it, and checks both the list shown and
     * the back office copy.
     */
    @Test
    public void searchedAccountIsEditedAndReadBackFromTheBackOffice() throws Exception {
        clickWhen(() -> button(root(), AppPOS.aAccSearch.getCaption()));
        TPB_AccountEdit edit = openAnna();
        // the form shows the meta data of the account's category masks
        JTextField phone = field(edit, "(555) 010-2030");
        SwingUtilities.invokeAndWait(() -> phone.setText("(555) 777-1234"));
        clickWhen(() -> enabledByIcon(root(), "save.png"));
        // The edit body leaving the screen marks the end of the save, because saving returns to
        // the search list.
        waitFor("the search again", () -> find(root(), TPB_AccountEdit.class).isEmpty());
        waitFor("the saved phone in the list", () -> row("(555) 777-1234") != null);
        // The account is loaded from the back office directly, not through the UI, so the asserts
        // see what was stored.
        DOAccount saved = WsBO.account_LoadEntAccount(ANNA).Account;
        assertEquals("(555) 777-1234", SnappUtils.findMetaDataValueByType(saved.MetaDataList.getItems(), LkSNMetaFieldType.HomePhone));
        assertEquals("Persons / Members", saved.CategoryRecursiveName.getString());
        // opened again, the account is the saved one, not the copy cached before
        TPB_AccountEdit again = openAnna();
        // field returns null when no text field holds this text, so the assert checks that the
        // reopened form shows the new phone.
        assertTrue(field(again, "(555) 777-1234") != null);
    }

    /** Clear empties the search field on screen, and what is typed afterwards is what is searched. */
    @Test
    public void searchTypedAfterClearFindsItsAccount() throws Exception {
        // Only a text field visibly emptied by Clear, followed by a new search, shows that the
        // earlier text "smith" was not searched.
        clickWhen(() -> button(root(), AppPOS.aAccSearch.getCaption()));
        waitFor("the search", () -> !find(root(), TPB_AccountSearch.class).isEmpty());
        // The search text field is the first JTextField in the search body's toolbar.
        JTextField text = find(find(root(), TPB_AccountSearch.class).get(0).getToolbar(), JTextField.class).get(0);
        SwingUtilities.invokeAndWait(() -> text.setText("smith"));
        clickWhen(() -> button(root(), CFG.getLang().Common.Clear.getText()));
        waitFor("the field emptied", () -> text.getText().isEmpty());
        SwingUtilities.invokeAndWait(() -> text.setText("rossi"));
        clickWhen(() -> button(root(), "Apply"));
        // The edit body appears only when the search "rossi" found the account, so a search on
        // stale text would time out here.
        waitFor("Anna's account", () -> !find(root(), TPB_AccountEdit.class).isEmpty() && field(root(), "Anna") != null);
    }

    /**
     * Takes a camera picture on the ANNA account and checks it is still drawn after the account is
     * left and opened again.
     */
    @Test
    public void cameraPictureStaysOnTheCardOfTheReopenedAccount() throws Exception {
        clickWhen(() -> button(root(), AppPOS.aAccSearch.getCaption()));
        openAnna();
        clickWhen(() -> tabButton(root(), CFG.getLang().Common.Picture.getText()));
        clickWhen(() -> enabledByIcon((Container) Application.tpToolbar, "font-awesome-\uf030")); // take the picture
        clickWhen(() -> enabledByIcon((Container) Application.tpToolbar, OK_ICON)); // keep it
        // cardShowsPicture tells a painted picture from the plain icon by its yellow pixels.
        waitFor("the picture on the card", AccountBoxTest::cardShowsPicture);
        // Leaving for home drops the open account, so the second check runs on a freshly reopened
        // account.
        PosUi.home();
        clickWhen(() -> button(root(), AppPOS.aAccSearch.getCaption()));
        openAnna();
        waitFor("the picture on the card of the reopened account", AccountBoxTest::cardShowsPicture);
    }

    /**
     * Creates an account from a first and last name and checks it lands in the cart. It then
     * checks that the recent-account menu item brings back the last reservation owner.
     */
    @Test
    public void addedAccountGoesToTheCartAndBecomesTheRecentOwner() throws Exception {
        clickWhen(() -> button(root(), AppPOS.aAccountAdd.getCaption()));
        // At least two empty fields are needed, because the first two are filled with the first
        // and last name.
        waitFor("the new account", () -> !find(root(), TPB_AccountEdit.class).isEmpty() && emptyFields().length >= 2);
        JTextField[] fields = emptyFields();
        SwingUtilities.invokeAndWait(() -> {
            fields[0].setText("Maria");
            fields[1].setText("Verdi");
        });
        clickWhen(() -> enabledByIcon(root(), "save.png"));
        // Saving a new account puts it in the cart as one portfolio line carrying the account's
        // id, and the wait ends only once that id is set.
        waitFor("the account in the cart", () -> SaleFlow.getShopCart().Items.getSize() == 1
                && !SaleFlow.getShopCart().Items.getItem(0).Portfolio.AccountId.isNull());
        DOAccount maria = WsBO.account_LoadEntAccount(SaleFlow.getShopCart().Items.getItem(0).Portfolio.AccountId.getString()).Account;
        // the back office names the account from the typed first and last name
        assertEquals("Maria Verdi", maria.DisplayName.getString());
        assertEquals("Maria Verdi", SaleFlow.getShopCart().Items.getItem(0).ProductName.getString());

        // Anna as the owner of a reservation, then the recent account brings her back
        home();
        clickWhen(() -> button(root(), AppPOS.aAccSearch.getCaption()));
        openAnna();
        // The Reservation function sets the opened account as the cart's owner.
        clickWhen(() -> panel(CFG.getLang().Reservation.Reservation.getText()));
        waitFor("the owner", () -> SaleFlow.getShopCart().AccountId.isSameString(ANNA));
        home();
        // After home the cart has no owner, so only the recent-account menu item can make ANNA the
        // owner again.
        assertTrue(SaleFlow.getShopCart().AccountId.isNull());
        clickWhen(() -> enabledByIcon(root(), "font-awesome-\uf0c9")); // the cart's menu
        press(CFG.getLang().Reservation.LastAccount.getText());
        waitFor("the recent owner", () -> SaleFlow.getShopCart().AccountId.isSameString(ANNA));
    }

    /**
     * Puts the ANNA account in the cart, encodes a new card on its line, and sells a ticket. It
     * then checks that a lookup of that card shows the account as its owner.
     */
    @Test
    public void ticketSoldWithTheAccountAddedToTheCartIsTheAccounts() throws Exception {
        clickWhen(() -> button(root(), AppPOS.aAccSearch.getCaption()));
        openAnna();
        clickWhen(() -> panel(CFG.getLang().Common.AddToCart.getText()));
        waitFor("Anna's portfolio line", () -> SaleFlow.getShopCart().Items.getSize() == 1);
        clickWhen(() -> enabledByIcon(root(), "font-awesome-\uf463")); // a new card on her line
        // The media prompt is answered with a fixed code. The wait on the next line then checks
        // that the code became the line's product code.
        pickup("CARD-ANNA-1");
        waitFor("the card on the line", () -> SaleFlow.getShopCart().Items.getItem(0).ProductCode.isSameString("CARD-ANNA-1"));
        press("Adult day ticket");
        checkOut();
        payCash();
        // the card's lookup names its owner
        tile(AppPOS.aMediaLookup);
        pickup("CARD-ANNA-1");
        // The lookup body must be active and show the owner's display label.
        waitFor("Anna as the card's owner", () -> Application.tpMain.getActiveBody() instanceof TPB_MediaLookup && label("Anna Rossi") != null);
    }

    /**
     * Posts a credit sale for SCHOOL directly through the back office. It then deposits 50.00 on
     * screen and settles the open credit from that deposit. The deposit goes 5000 - 2500 = 2500
     * cents, and nothing is left open.
     */
    @Test
    public void creditOfAnAccountIsSettledFromItsTabWithItsDeposit() throws Exception {
        // a sale to the school on its credit line
        DOCmd_PostTransaction trn = new DOCmd_PostTransaction();
        // One item of 2500 cents with quantity 1, so unit and total amount are equal. It is paid
        // in full by one Credit payment on SCHOOL's own credit line.
        trn.Request.TransactionType.setLkValue(LkSNTransactionType.Normal);
        trn.Request.WorkstationId.assign(CFG.getCurrWorkstation().WorkstationId);
        trn.Request.AccountId.setString(SCHOOL);
        DOCmd_PostTransaction.DORequest.DOSaleItem item = trn.Request.SaleItemList.add();
        item.ProductId.setString("00000000-0000-0000-0008-000000000001");
        item.Quantity.setInt(1);
        item.UnitAmount.setMoney(2500);
        item.TotalAmount.setMoney(2500);
        DOSalePayment pay = trn.Request.PaymentList.add();
        pay.PaymentType.setLkValue(LkSNPaymentType.Credit);
        pay.PaymentAmount.setMoney(2500);
        pay.CreditLine.AccountId.setString(SCHOOL);
        OC.getSync(DOEnt_Account.class, SCHOOL); // the school as shown before the sale
        WsBO.postTransaction(trn);

        // the school's page shows the credit the sale used; 50.00 deposited from its credit tab
        openSchoolCredit();
        waitFor("the credit left beside it", () -> label("EUR 975.00") != null);
        // The Deposit function asks for the amount in an FrmInput, and the typed "50" is 5000
        // cents.
        clickWhen(() -> panel(CFG.getLang().Common.Deposit.getText()));
        waitFor("the amount", () -> !find(root(), FrmInput.class).isEmpty());
        SwingUtilities.invokeAndWait(() -> find(find(root(), FrmInput.class).get(0), JTextField.class).get(0).setText("50"));
        clickWhen(() -> button(find(root(), FrmInput.class).get(0), CFG.getLang().Common.Ok.getText()));
        payCash();
        assertEquals(5000, WsBO.account_LoadEntAccount(SCHOOL).Account.AccountFinance.AdvDeposit.getMoney());

        // the open credit paid with the deposit
        home();
        openSchoolCredit();
        // The row in status "Opened" is the credit posted above, and selecting it enables the
        // checkout tool.
        clickWhen(() -> row("Opened"));
        waitFor("the pay tool", () -> enabledByIcon(root(), "brdgly-checkout.png") != null);
        clickWhen(() -> enabledByIcon(root(), "brdgly-checkout.png"));
        // a credit settlement asks about the confirmation e-mail first
        waitFor("the order confirmation", () -> SaleFlow.getStepOrderConfirmation().isActive() && enabledByIcon(root(), OK_ICON) != null
                && find(root(), JvPrefEditorComplex.class).stream().anyMatch(p -> p.findFieldBean("CreateOrderConfirmation") != null));
        clickWhen(() -> enabledByIcon(root(), OK_ICON));
        waitFor("the payment step", () -> SaleFlow.getStepPayment().isActive());
        // The cart holds exactly the 2500 cents of the open credit.
        assertEquals(2500, SaleFlow.getShopCart().TotalAmount.getMoney());
        // The credit is paid with "Advanced payment", which draws on the account's deposit instead
        // of cash.
        press("Advanced payment");
        confirmPayment();
        DOCmd_Account.DORequest.DOCreditSearchRequest q = new DOCmd_Account.DORequest.DOCreditSearchRequest();
        q.AccountId.setString(SCHOOL);
        // The first credit found for SCHOOL must now be Paid.
        assertTrue(WsBO.account_SearchCredit(q).CreditList.getItem(0).CreditStatus.isLookup(LkSNCreditStatus.Paid));
        DOAccount school = WsBO.account_LoadEntAccount(SCHOOL).Account;
        // 0 left open, and the 5000-cent deposit less the 2500 paid leaves 2500 cents.
        assertEquals(0, school.AccountFinance.TotalOpen.getMoney());
        assertEquals(2500, school.AccountFinance.AdvDeposit.getMoney());
    }

    /**
     * Pays one pending installment in cash, then cancels the contract, which must end with nothing
     * to pay.
     */
    @Test
    public void installmentIsPaidAndTheContractCancelled() throws Exception {
        openContract();
        // Clicking the first "Pending" row selects that installment so the checkout tool can pay
        // it.
        clickWhen(() -> row("Pending"));
        waitFor("the pay tool", () -> enabledByIcon(root(), "brdgly-checkout.png") != null);
        clickWhen(() -> enabledByIcon(root(), "brdgly-checkout.png"));
        payCash();
        DOInstallmentContract contract = WsBO.installment_LoadContract("00000000-0000-0000-0031-000000000001");
        // After one payment, installment 1 has succeeded and installment 2 is still pending, so
        // the payment settled a single installment.
        assertTrue(contract.InstallmentList.getItem(1).InstallmentStatus.isLookup(LkSNInstallmentStatus.Succeeded));
        assertTrue(contract.InstallmentList.getItem(2).InstallmentStatus.isLookup(LkSNInstallmentStatus.Pending));

        home();
        openContract();
        // The panel is looked up twice because it may not exist yet. The wait ends only when it
        // exists and is enabled.
        waitFor("the cancel function", () -> panel(CFG.getLang().Installment.ContractCancelShort.getText()) != null
                && panel(CFG.getLang().Installment.ContractCancelShort.getText()).isEnabled());
        clickWhen(() -> panel(CFG.getLang().Installment.ContractCancelShort.getText()));
        // The cancellation asks for confirmation before it moves to the payment step.
        press(MsgDlgBtn.btnYes.getCaption());
        waitFor("the payment step", () -> SaleFlow.getStepPayment().isActive());
        // a cancellation keeps what was paid: nothing to give back
        assertEquals(0, SaleFlow.getShopCart().TotalAmount.getMoney());
        confirmPayment();
        assertTrue(WsBO.installment_LoadContract(contract.InstallmentContractId.getString()).InstallmentContractStatus.isLookup(LkSNInstallmentContractStatus.Cancelled));
    }

    /**
     * Checks that the bag number field refuses a letter, then adds cash to the box and checks the
     * deposit amount in the back office.
     */
    @Test
    public void cashAddIsDeposited() throws Exception {
        clickWhen(() -> button(root(), AppPOS.aBoxMaintenance.getCaption()));
        waitFor("cash add", () -> button(root(), CFG.getLang().Box.CashAdd.getText()) != null);
        clickWhen(() -> button(root(), CFG.getLang().Box.CashAdd.getText()));
        waitFor("the deposit form", () -> !find(root(), TPB_BoxDeposit.class).isEmpty() && !find(root(), JvTouchEdit.class).isEmpty());
        // a letter typed in the bag number (an integer) is taken back
        JvTouchEdit bag = find(find(root(), TPB_BoxDeposit.class).get(0), JvTouchEdit.class).get(0);
        JTextField bagText = find(bag, JTextField.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            bag.setText("12");
            // With the caret at the end of "12", replaceSelection inserts "a" as typing would. The
            // field therefore briefly holds "12a" and must go back to "12".
            bagText.setCaretPosition(2);
            bagText.replaceSelection("a");
        });
        waitFor("the letter taken back", () -> "12".equals(bag.getText()));
        // 2 notes of the first kind (5.00)
        JvTouchEdit qty = find(find(root(), TPB_BoxDeposit.class).get(0), JvTouchEdit.class).get(1);
        SwingUtilities.invokeAndWait(() -> qty.setText("2"));
        clickWhen(() -> enabledByIcon(root(), OK_ICON));
        press(MsgDlgBtn.btnYes.getCaption());
        waitFor("the cash add", () -> deposit(LkSNBoxDepositType.CashAdd) != null);
        // 2 notes of 500 cents each make 1000 cents.
        assertEquals(1000, deposit(LkSNBoxDepositType.CashAdd).DepositAmount.getMoney());
    }

    @Test
    public void noteAddedOnTheAccountIsSaved() throws Exception {
        clickWhen(() -> button(root(), AppPOS.aAccSearch.getCaption()));
        openAnna();
        clickWhen(() -> function(root(), CFG.getLang().Common.Note.getText()));
        waitFor("the note form", () -> !find(root(), FrmAddNote.class).isEmpty());
        FrmAddNote frm = find(root(), FrmAddNote.class).get(0);
        SwingUtilities.invokeAndWait(() -> find(frm, JvTextArea.class).get(0).setText("Prefers aisle seats"));
        // The note is added by the form's own icon button, which closes the form once it is done.
        clickWhen(() -> enabledByIcon(frm, "font-awesome-\uf067"));
        waitFor("the dialog to close", () -> find(root(), FrmAddNote.class).isEmpty());
        // Passes when any returned note of the account has exactly this text.
        assertTrue(WsBO.note_Search(ANNA, 1, 50).NoteList.getItems().stream().anyMatch(n -> n.Note.isSameString("Prefers aisle seats")));
    }

    /** Settlement of a portfolio on the account's tab of portfolios pays its wallet back. */
    @Test
    public void settlementOfTheAccountsPortfolioPaysItsWalletBack() throws Exception {
        // The wallet balance is read before any clicks, because it both finds the portfolio row
        // and gives the expected refund.
        long balance = WsBO.media_LookupByMediaCode(ANNA_CARD, null).WalletBalance.getMoney();
        clickWhen(() -> button(root(), AppPOS.aAccSearch.getCaption()));
        openAnna();
        clickWhen(() -> tabButton(root(), CFG.getLang().Common.Portfolios.getText()));
        // The portfolio's row is found by that balance formatted in the main currency.
        clickWhen(() -> row(CFG.formatMainCurr(balance)));
        waitFor("the portfolio's card", () -> label(ANNA_CARD) != null);
        clickWhen(() -> function(root(), CFG.getLang().Common.Settlement.getText()));
        // A settlement gives the wallet back, so the total due is the negative balance. For
        // example, a balance of 1200 cents gives a TotalDue of -1200.
        waitFor("the refund in the cart", () -> SaleFlow.getShopCart().TotalDue.getMoney() == -balance);
    }

    @Test
    public void foreignCurrencyIsExchangedForCash() throws Exception {
        tile(AppPOS.aForeignCurrencyExchange);
        // The dollar field is found by its starting text "USD 0.00".
        waitFor("the exchange", () -> !find(root(), TPB_ForeignCurrencyExchange.class).isEmpty() && field(root(), "USD 0.00") != null);
        JTextField usd = field(root(), "USD 0.00");
        SwingUtilities.invokeAndWait(() -> usd.setText("100"));
        // The euro field showing "EUR 108.70" means the typed 100 was converted before checkout.
        waitFor("the euro amount", () -> field(root(), "EUR 108.70") != null);
        clickWhen(() -> enabledByIcon(root(), "brdgly-checkout.png"));
        press(MsgDlgBtn.btnYes.getCaption());
        PosUi.waitForNewSale();
        // The current box can hold several USD detail lines, so their amounts are summed. 100.00
        // dollars are 10000 cents.
        DOBox box = WsBO.box_getCurrentBox(false, CFG.getFiscalDate());
        long usdIn = 0;
        for (DOBox.DOBoxDetail d : box.DetailList)
            if (d.CurrencyISO.isSameString("USD"))
                usdIn += d.CurrencyAmount.getMoney();
        assertEquals("the dollars are in the box", 10000, usdIn);
    }

    @Test
    public void reportsShowTheSales() throws Exception {
        press("Adult day ticket");
        checkOut();
        payCash();
        long before = boxOfficeRevenue();
        PosUi.home();
        press("Adult day ticket");
        checkOut();
        payCash();
        assertEquals("the revenue of the box office with the 25.00 sale", before + 2500, boxOfficeRevenue());
    }

    /**
     * Saves a coffee sale on a new tab for table 2, then pays the tab from the open tabs list and
     * checks that the tab is closed.
     */
    @Test
    public void tabOnATableKeepsItsSaleAndClosesWhenPaid() throws Exception {
        // checkout asks for a tab (open tabs are allowed): a new one on table 2
        press("Coffee");
        // The checkout icon is clicked directly, not through checkOut, because the tab step comes
        // before payment here.
        clickWhen(() -> enabledByIcon(root(), AppPOS.aCheckOut.getIconName()));
        waitFor("the tab step", () -> SaleFlow.getStepOpentab().isActive() && panel(CFG.getLang().Common.New.getText()) != null);
        clickWhen(() -> panel(CFG.getLang().Common.New.getText()));
        waitFor("the tab details", () -> !find(root(), FrmOpentabDetails.class).isEmpty() && !find(root(), JvPrefEditorComplex.class).isEmpty());
        // The table field opens a list of tables, and table 2 is picked by its id.
        clickWhen(() -> find(root(), JvPrefEditorComplex.class).get(0).findFieldBean("tableId").pField);
        waitFor("the tables", () -> !find(root(), JvPrefEditorList.class).isEmpty());
        clickWhen(() -> find(root(), JvPrefEditorList.class).get(0).findFieldBean("00000000-0000-0000-0013-000000000002").pField);
        waitFor("the details again", () -> find(root(), JvPrefEditorList.class).isEmpty());
        clickWhen(() -> enabledByIcon(find(root(), FrmOpentabDetails.class).get(0), OK_ICON));
        waitFor("the payment step", () -> SaleFlow.getStepPayment().isActive() && SaleFlow.isOpentab());
        // Paying later saves the sale on the tab and returns to the selection step with no tab
        // active.
        clickWhen(PosUi::payLater);
        waitFor("the tab saved", () -> SaleFlow.getStepSelection().isActive() && !SaleFlow.isOpentab());
        // The first open tab from the back office must be the one just saved, on table 2 with the
        // 350-cent coffee.
        DOOpentabRef tab = WsBO.opentab_LoadOpentabs(null, null, null, null, LkSNOpentabStatus.Open).OpenTabList.getItem(0);
        assertEquals("Table 2", tab.TableName.getString());
        assertEquals(350, tab.TotalAmount.getMoney());

        // paid from the list, with the tab's sale back in the cart
        tile(AppPOS.aOpentabSelect);
        String tabs = CFG.getLang().OpenTab.OpenTabs.getText();
        waitFor("the open tabs", () -> tabButton(root(), tabs) != null);
        clickWhen(() -> tabButton(root(), tabs));
        // the list read again, now with the tab's sale
        clickWhen(() -> enabledByIcon(root(), "font-awesome-\uf2f1"));
        waitFor("the tab's amount", () -> label(CFG.formatMainCurr(350)) != null);
        // a click on the row selects it (or takes off a selection kept from before)
        for (int i = 0; i < 2 && panel("Checkout") == null; i++) {
            clickWhen(() -> panel("Table 2"));
            Thread.sleep(500);
        }
        clickWhen(() -> panel("Checkout"));
        waitFor("the payment step", () -> SaleFlow.getStepPayment().isActive());
        // The cart holds the tab's 350 cents again.
        assertEquals(350, SaleFlow.getShopCart().TotalAmount.getMoney());
        payCash();
        // The tab is reloaded by its own id and must be Closed.
        assertTrue(WsBO.opentab_LoadOpentabs(tab.OpentabId.getString(), null, null, null, null).OpenTabList.getItem(0).OpentabStatus.isLookup(LkSNOpentabStatus.Closed));
    }

    @Test
    public void bikeIsHandedOverAndReturnedAndTheGatePassesACard() throws Exception {
        press("Shop");
        press("Bike rental (1 hour)");
        checkOut();
        payCash();
        tile(AppPOS.aResourceHandOver);
        // The hand-over asks for a media, and lastMedia answers with the media of the sale just
        // made.
        lastMedia();
        waitFor("the booked bike", () -> !find(root(), TPB_ResourceHandOver.class).isEmpty() && panel("Bike") != null);
        clickWhen(() -> panel("Bike"));
        waitFor("the serial prompt", () -> button(root(), "OK") != null);
        // The serial prompt's field is taken as the last JTextField found on screen.
        SwingUtilities.invokeAndWait(() -> find(root(), JTextField.class).get(find(root(), JTextField.class).size() - 1).setText("BIKE-03"));
        clickWhen(() -> button(root(), "OK"));
        waitFor("the serial", () -> label("BIKE-03") != null);
        clickWhen(() -> enabledByIcon(root(), AppPOS.aCheckOut.getIconName()));
        waitFor("the hand-over posted", () -> SaleFlow.getStepSelection().isActive() && find(root(), TPB_ResourceHandOver.class).isEmpty());
        // The media code of the last sale is the key for asking the back office what was handed
        // over on it.
        String media = lastMediaCode();
        assertEquals("BIKE-03", WsBO.Resource.getHandedOver(media).ResourceList.getItem(0).ResourceSerialCode.getString());

        tile(AppPOS.aResourceReturn);
        lastMedia();
        waitFor("the bike out", () -> !find(root(), TPB_ResourceReturn.class).isEmpty() && label("BIKE-03") != null);
        // the serial typed as its label would be read
        clickWhen(() -> enabledByIcon(root(), "font-awesome-\uf463"));
        waitFor("the serial prompt", () -> button(root(), "OK") != null);
        SwingUtilities.invokeAndWait(() -> find(root(), JTextField.class).get(find(root(), JTextField.class).size() - 1).setText("BIKE-03"));
        clickWhen(() -> button(root(), "OK"));
        clickWhen(() -> enabledByIcon(root(), AppPOS.aCheckOut.getIconName()));
        waitFor("the return posted", () -> SaleFlow.getStepSelection().isActive() && find(root(), TPB_ResourceReturn.class).isEmpty());
        // After the return, nothing is still handed over on that media.
        assertTrue(WsBO.Resource.getHandedOver(media).ResourceList.isEmpty());

        // the box office gate lets Anna's card in and out
        tile(AppPOS.aVirtualAptEntry);
        gate("Entry OK");
        home();
        tile(AppPOS.aVirtualAptExit);
        gate("Exit OK");
    }

    // ---- helpers ----

    private static TPB_AccountEdit openAnna() throws Exception {
        // Opens the ANNA account from an already shown search body by a full-text search for
        // "rossi". It returns the edit body once a field shows "Anna".
        waitFor("the search", () -> !find(root(), TPB_AccountSearch.class).isEmpty());
        TPB_AccountSearch search = find(root(), TPB_AccountSearch.class).get(0);
        SwingUtilities.invokeAndWait(() -> search.setFullText("rossi"));
        clickWhen(() -> button(root(), "Apply"));
        waitFor("the account", () -> !find(root(), TPB_AccountEdit.class).isEmpty() && field(root(), "Anna") != null);
        return find(root(), TPB_AccountEdit.class).get(0);
    }

    /** Anna's installment contract, from her account's tab of contracts. */
    private static void openContract() throws Exception {
        // Opens the contract by its row "IC-SEED-1" on the account's contracts tab. It waits until
        // the schedule shows a pending installment.
        clickWhen(() -> button(root(), AppPOS.aAccSearch.getCaption()));
        openAnna();
        clickWhen(() -> tabButton(root(), CFG.getLang().Installment.InstallmentContracts.getText()));
        clickWhen(() -> row("IC-SEED-1"));
        waitFor("the schedule", () -> !find(root(), TPB_InstallmentContract.class).isEmpty() && row("Pending") != null);
    }

    /** The school's account, on its credit tab with its open credit. */
    private static void openSchoolCredit() throws Exception {
        // Searches "greenfield", opens the credit tab by its icon, and waits for a credit in
        // status "Opened".
        clickWhen(() -> button(root(), AppPOS.aAccSearch.getCaption()));
        waitFor("the search", () -> !find(root(), TPB_AccountSearch.class).isEmpty());
        SwingUtilities.invokeAndWait(() -> find(root(), TPB_AccountSearch.class).get(0).setFullText("greenfield"));
        clickWhen(() -> button(root(), "Apply"));
        waitFor("the credit tab", () -> enabledByIcon(root(), "font-awesome-\uf2e9") != null);
        clickWhen(() -> enabledByIcon(root(), "font-awesome-\uf2e9"));
        waitFor("the open credit", () -> row("Opened") != null);
    }

    /**
     * Types the card code into the gate's first text field and sends Enter to it as a KEY_PRESSED
     * event, so the field reacts as it would to a key press. It then waits for the answer label
     * followed by ": Annual membership".
     */
    private static void gate(String answer) throws Exception {
        waitFor("the gate", () -> find(root(), TPB_VirtualApt.class).size() == 1 && !find(find(root(), TPB_VirtualApt.class).get(0), JTextField.class).isEmpty());
        JTextField code = find(find(root(), TPB_VirtualApt.class).get(0), JTextField.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            code.setText(ANNA_CARD);
            code.dispatchEvent(new KeyEvent(code, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        });
        waitFor(answer, () -> label(answer + ": Annual membership") != null);
    }

    /** The last media prompt answered with the media of the last sale. */
    private static void lastMedia() throws Exception {
        waitFor("the media prompt", () -> !find(root(), FrmMediaPickup.class).isEmpty());
        // Clicks the icon button of the media form that answers with the last sale's media, as the
        // method's comment says.
        clickWhen(() -> enabledByIcon(find(root(), FrmMediaPickup.class).get(0), "font-awesome-\uf017"));
    }

    /** The media prompt answered with this code. */
    private static void pickup(String code) throws Exception {
        // Types the code into the first touch edit of the media form and confirms it with the OK
        // icon.
        waitFor("the media prompt", () -> !find(root(), FrmMediaPickup.class).isEmpty());
        FrmMediaPickup form = find(root(), FrmMediaPickup.class).get(0);
        SwingUtilities.invokeAndWait(() -> find(form, JvTouchEdit.class).get(0).setText(code));
        clickWhen(() -> enabledByIcon(form, OK_ICON));
    }

    private static String lastMediaCode() {
        // Looks up the media code "last" in the back office and takes the first code of the
        // answer.
        return WsBO.media_LookupByMediaCode("last", null).MediaCodes.getArray()[0];
    }

    private static DOBox.DOBoxDeposit deposit(LookupItem type) {
        // Each call reloads the current box from the back office, so polling it picks up a new
        // deposit. It returns the first deposit of the given type, or null if there is none.
        for (DOBox.DOBoxDeposit d : WsBO.box_getCurrentBox(false, CFG.getFiscalDate()).DepositList)
            if (d.BoxDepositType.isLookup(type))
                return d;
        return null;
    }

    /** True when the account's card shows a picture (the camera's yellow bar), not the plain icon. */
    private static boolean cardShowsPicture() {
        // A TYPE_INT_RGB image starts black, so every yellow pixel comes from the painted picture
        // panels. All of them are painted into the same image.
        BufferedImage img = new BufferedImage(VgsDef.BoardBtn.ButtonSize, VgsDef.BoardBtn.ButtonSize, BufferedImage.TYPE_INT_RGB);
        for (Component c : find(root(), JvComponent.class)) // on the event thread (waitFor)
            if (c.getClass().getSimpleName().equals("PicturePanel"))
                c.paint(img.getGraphics());
        // A pixel counts as yellow when red and green are above 200 and blue is below 80. For
        // example, (230, 220, 40) counts, but white (255, 255, 255) fails on blue.
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++) {
                Color p = new Color(img.getRGB(x, y));
                if (p.getRed() > 200 && p.getGreen() > 200 && p.getBlue() < 80)
                    return true;
            }
        return false;
    }

    /** The revenue of workstation Box office 1 in the report Sales by location, in cents. */
    private static long boxOfficeRevenue() throws Exception {
        // Opens Sales by location and its Data tab, then reads the plain JLabel beside "Box office
        // 1".
        clickWhen(() -> button(root(), AppPOS.aReportView.getCaption()));
        waitFor("the report list", () -> !find(root(), TPB_RptContainer.class).isEmpty() && label("Sales by location") != null);
        clickWhen(() -> panel("Sales by location"));
        clickWhen(() -> tabButton(root(), "Data"));
        waitFor("the revenue", () -> revenueRow() != null);
        // Every character except digits, dots and minus is stripped before parsing, so "EUR
        // 1,234.50" becomes 1234.50, which is 123450 cents. Math.round absorbs double error, for
        // example 0.29 * 100 = 28.999999999999996, which rounds to 29.
        for (JLabel l : find(revenueRow(), JLabel.class))
            if (!(l instanceof JvLabel)) // the figure; the name is a JvLabel
                return Math.round(Double.parseDouble(l.getText().replaceAll("[^0-9.-]", "")) * 100);
        // Reached only when the row has no label other than JvLabels.
        throw new AssertionError("no revenue figure beside Box office 1");
    }

    private static JvFormPanel.FieldEntryBasePanel revenueRow() {
        // Searches the form rows of every Sales by location report for a label with exactly the
        // text "Box office 1". It returns null when there is none, so the revenue wait keeps
        // polling.
        for (RptSalesByLocation rpt : find(root(), RptSalesByLocation.class))
            for (JvFormPanel.FieldEntryBasePanel row : find(rpt, JvFormPanel.FieldEntryBasePanel.class))
                for (JLabel l : find(row, JLabel.class))
                    if ("Box office 1".equals(l.getText()))
                        return row;
        return null;
    }

    private static void press(String caption) throws Exception {
        // The wait comes before the click because many captions appear only after a step or dialog
        // change.
        waitFor(caption, () -> button(root(), caption) != null);
        clickWhen(() -> button(root(), caption));
    }

    /** Clicks the action's tile on the toolbar. */
    private static void tile(JvAction action) throws Exception {
        // The caption is looked up across the whole screen, not just the toolbar.
        clickWhen(() -> button(root(), action.getCaption()));
    }

    /** The checkout tile until the payment step (the selectable promotions come first). */
    private static void checkOut() throws Exception {
        // After the checkout tile, pastTab keeps stepping until the payment step is active.
        PosUi.checkOut();
        pastTab("the payment step", () -> SaleFlow.getStepPayment().isActive());
    }

    private static void payCash() throws Exception {
        // pastTab runs first so this also works after flows, like the installment pay tool, that
        // may stop before the payment step.
        pastTab("the payment step", () -> SaleFlow.getStepPayment().isActive());
        press("Cash");
        confirmPayment();
    }

    private static void confirmPayment() throws Exception {
        // Both the confirm action and a visible enabled OK icon must be ready. Waiting for a new
        // sale afterwards lets the next step start on an empty sale.
        waitFor("confirm enabled", () -> SaleFlow.getStepPayment().aPaymentConfirm.isEnabled() && enabledByIcon(root(), OK_ICON) != null);
        clickWhen(() -> enabledByIcon(root(), OK_ICON));
        PosUi.waitForNewSale();
    }

    /** The showing text field holding this text. */
    private static JTextField field(Container root, String text) {
        // Password fields are skipped. The first showing field with exactly this text is returned,
        // or null if there is none.
        for (JTextField f : find(root, JTextField.class))
            if (!(f instanceof JPasswordField) && text.equals(f.getText()))
                return f;
        return null;
    }

    /** The empty text fields of the account form, top down. */
    private static JTextField[] emptyFields() {
        // Only fields empty at the moment of the call are returned, so fields filled later do not
        // change the array.
        return find(find(root(), TPB_AccountEdit.class).get(0), JTextField.class).stream().filter(f -> f.getText().isEmpty()).toArray(JTextField[]::new);
    }

    private static JvLabel label(String text) {
        // Only JvLabels are matched, on exact text, which is why boxOfficeRevenue can tell a plain
        // JLabel figure apart.
        for (JvLabel l : find(root(), JvLabel.class))
            if (text.equals(l.getText()))
                return l;
        return null;
    }

    /** The function panel or list item holding a label with this text. */
    private static Component panel(String text) {
        // Walks up from the label to its nearest function panel or list item. It returns null when
        // the label is missing or has no such ancestor.
        for (Component c = label(text); c != null; c = c.getParent())
            if (c instanceof JvFunctionPanel || c instanceof TaskPadListItem)
                return c;
        return null;
    }

    private static Component tabButton(Container root, String title) {
        // Matches JvAppleBtn buttons only, on exact text, and returns the first match or null.
        for (JvAppleBtn b : find(root, JvAppleBtn.class))
            if (title.equals(b.getText()))
                return b;
        return null;
    }
}
