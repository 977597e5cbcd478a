/*
 * Drives the running POS through its Swing components to test the cart end to end. Class setup
 * logs in the cashier and confirms the starting fund, each test empties the cart and returns to
 * the catalog, and the back-office stub stops after the last test. Tests find components by
 * caption, icon name, label text or class under the root, act on the event dispatch thread through
 * click, press or invokeAndWait, and poll with waitFor until the cart model in SaleFlow reaches
 * the expected state. Money is compared in minor units, so 1250 stands for 12.50.
 */
package com.alvorio.app.pos;

import static com.alvorio.app.pos.PosUi.answer;
import static com.alvorio.app.pos.PosUi.backPastTab;
import static com.alvorio.app.pos.PosUi.button;
import static com.alvorio.app.pos.PosUi.byIcon;
import static com.alvorio.app.pos.PosUi.click;
import static com.alvorio.app.pos.PosUi.confirmStartingFund;
import static com.alvorio.app.pos.PosUi.clickable;
import static com.alvorio.app.pos.PosUi.clickWhen;
import static com.alvorio.app.pos.PosUi.find;
import static com.alvorio.app.pos.PosUi.function;
import static com.alvorio.app.pos.PosUi.home;
import static com.alvorio.app.pos.PosUi.pastTab;
import static com.alvorio.app.pos.PosUi.press;
import static com.alvorio.app.pos.PosUi.receiptText;
import static com.alvorio.app.pos.PosUi.root;
import static com.alvorio.app.pos.PosUi.tab;
import static com.alvorio.app.pos.PosUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmDatePicker;
import com.alvorio.app.pos.forms.FrmDateRangePicker;
import com.alvorio.app.pos.forms.FrmOverAllDiscountAmount;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.ui.FrmOpentabDetails;
import com.alvorio.app.pos.ui.NotePanel;
import com.alvorio.app.pos.ui.NumPadPanel;
import com.alvorio.app.pos.ui.ShopCartQuantityPopupPanel;
import com.alvorio.app.pos.ui.TP_PosMain;
import com.alvorio.app.pos.ui.shopcart.FrmBOM;
import com.alvorio.app.pos.ui.shopcart.SCID_MatrixCell;
import com.alvorio.app.pos.ui.shopcart.TPB_ShopCartItemDetails;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.JvNode;
import com.alvorio.forms.FrmInput;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DONote;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOShopCartItemDetail;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvCalendar;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvDBTouchEdit;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTextArea;
import com.alvorio.vcl.JvTouchCheckBox;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.Component;
import java.awt.Container;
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
 * Adding to the cart as a user does it: the add-to-cart checks (variable price,
 * description, expiration, first usage), the quantity popup, the item
 * details with a tab per unit, notes, the bill of materials, the options of a product, the
 * overall discount and the empty cart; the account a line needs at checkout. Products of the seed:
 * Donation (variable price 1.00-1000.00), Engraved brick (variable description, an account per
 * unit), Annual membership (validity of 365 days from a picked day), Flex ticket (first usage
 * between two picked days), Lunch menu (drink Coffee or Tea, optional Cake), T-shirt (size S, M
 * or XL +2.00; name print +5.00).
 */
public class CartTest {
    /**
     * Icon names that byIcon compares as whole strings; each is the font-awesome prefix followed
     * by one code point.
     */
    private static final String OK_ICON = "font-awesome-\uf00c";
    private static final String ENTER_ICON = "font-awesome-\uf3be";
    private static final String DETAILS_ICON = "font-awesome-\uf054";
    private static final String PLUS_ICON = "font-awesome-\uf067";
    private static final String BACK_ICON = "font-awesome-\uf053";

    @BeforeClass
    public static void start() throws Exception {
        // The auto-login element given to PosUi.start picks the cashier user that every test of
        // the class runs as.
        PosUi.start("<AutoLoginName>cashier</AutoLoginName>");
        confirmStartingFund();
    }

    @AfterClass
    public static void stop() {
        // Runs once, after every test of the class, so all tests share one back-office stub.
        BackOfficeServer.stop();
    }

    /** Each test starts on the catalog with an empty cart. */
    @Before
    public void emptyCart() throws Exception {
        // The cart is emptied inside invokeAndWait, so the model and its components change on the
        // event dispatch thread and the emptying has finished before home() navigates.
        SwingUtilities.invokeAndWait(() -> SaleFlow.getStepSelection().emptyShopCart());
        home();
        // The check is by identity with the main POS body, so a detail or payment body left open
        // by an earlier test keeps the wait going until home() has replaced it.
        waitFor("the catalog", () -> Application.tpMain.getActiveBody() == ((TP_PosMain) Application.tpMain).tpbPosMain);
    }

    @Test
    public void variablePriceIsAskedAndKeptWithinItsBounds() throws Exception {
        addFromCatalog("Donation");
        // 0.5 is below the Donation minimum of 1.00, so a message dialog appears instead of a
        // line.
        typeOnNumPad("0.5");
        waitFor("the minimum message", () -> !find(root(), MsgDlg.class).isEmpty());
        click(button(find(root(), MsgDlg.class).get(0), MsgDlgBtn.btnOk.getCaption()));
        // After OK the cart must still be empty: the rejected price adds nothing.
        assertTrue(SaleFlow.getShopCart().Items.isEmpty());

        addFromCatalog("Donation");
        // 12.5 lies within 1.00-1000.00 and becomes 1250 both as the unit price and as the total
        // due, since this is the only line.
        typeOnNumPad("12.5");
        waitFor("the line", () -> SaleFlow.getShopCart().Items.getSize() == 1);
        assertEquals(1250, line(0).UnitRawPrice.getMoney());
        assertEquals(1250, SaleFlow.getShopCart().TotalDue.getMoney());
    }

    @Test
    public void descriptionExpirationAndFirstUsageAreAskedAndKeptOnEachUnit() throws Exception {
        addFromCatalog("Engraved brick");
        FrmInput input = waitForDialog(FrmInput.class);
        // The text is set through invokeAndWait, so the field holds it before OK is clicked.
        SwingUtilities.invokeAndWait(() -> find(input, JTextField.class).get(0).setText("For Anna"));
        click(button(input, CFG.getLang().Common.Ok.getText()));
        waitFor("the brick", () -> SaleFlow.getShopCart().Items.getSize() == 1);
        // The description is checked on the first unit detail, not only on the line.
        assertEquals("For Anna", line(0).ItemDetailList.getItem(0).TicketDescription.getString());

        // Three days after the fiscal date, so the picked start differs from the default day.
        JvDate2 day = CFG.getFiscalDate().addDays(3);
        addFromCatalog("Annual membership");
        FrmDatePicker picker = waitForDialog(FrmDatePicker.class);
        SwingUtilities.invokeAndWait(() -> find(picker, JvCalendar.class).get(0).setDate2(day));
        click(byIcon(picker, OK_ICON));
        waitFor("the membership", () -> SaleFlow.getShopCart().Items.getSize() == 2);
        DOShopCartItemDetail member = line(1).ItemDetailList.getItem(0);
        assertTrue(JvDate2.isSameDay(day, member.ValidDateFrom.getDate2()));
        // The 365 days of validity include the picked day, so the last valid day is day plus 364.
        assertTrue(JvDate2.isSameDay(day.addDays(364), member.ValidDateTo.getDate2()));

        // one more unit of the line keeps the validity picked for it
        clickWhen(() -> byIcon(root(), PLUS_ICON));
        // PLUS_ICON adds a unit to the membership line, and the new unit detail at index 1 must
        // carry the same ValidDateFrom.
        waitFor("two members", () -> line(1).Quantity.getInt() == 2);
        assertTrue(JvDate2.isSameDay(day, line(1).ItemDetailList.getItem(1).ValidDateFrom.getDate2()));
        clickWhen(() -> byIcon(root(), DETAILS_ICON));
        // The details show the range as two short-format dates joined by " to ".
        String validity = CFG.format(day, VgsDef.ShortDateFormat) + " to " + CFG.format(day.addDays(364), VgsDef.ShortDateFormat);
        // field() searches the whole root, while texts() reads only the matrix cell's labels, so
        // both conditions are checked in one poll.
        waitFor("the validity in the details", () -> field("Validity") != null && texts(matrixCell()).contains(validity));
        clickWhen(() -> byIcon(root(), BACK_ICON));

        // another membership with another validity is a line of its own
        addFromCatalog("Annual membership");
        FrmDatePicker picker2 = waitForDialog(FrmDatePicker.class);
        SwingUtilities.invokeAndWait(() -> find(picker2, JvCalendar.class).get(0).setDate2(day.addDays(10)));
        click(byIcon(picker2, OK_ICON));
        waitFor("the second membership line", () -> SaleFlow.getShopCart().Items.getSize() == 3);

        addFromCatalog("Flex ticket");
        FrmDateRangePicker range = waitForDialog(FrmDateRangePicker.class);
        // Both calendars are set in one dispatch-thread task: the first is the start of the
        // first-usage range, the second its end four days later.
        SwingUtilities.invokeAndWait(() -> {
            find(range, JvCalendar.class).get(0).setDate2(day);
            find(range, JvCalendar.class).get(1).setDate2(day.addDays(4));
        });
        click(byIcon(range, OK_ICON));
        waitFor("the flex ticket", () -> SaleFlow.getShopCart().Items.getSize() == 4);
        DOShopCartItemDetail flex = line(3).ItemDetailList.getItem(0);
        assertTrue(JvDate2.isSameDay(day, flex.FirstUsageDateFrom.getDate2()));
        assertTrue(JvDate2.isSameDay(day.addDays(4), flex.FirstUsageDateTo.getDate2()));
    }

    @Test
    public void quantityPopupSetsTheQuantityAndRemovesTheLine() throws Exception {
        addFromCatalog("Coffee");
        waitFor("the coffee", () -> SaleFlow.getShopCart().Items.getSize() == 1);
        // clickWhen retries until quantityArea finds the Coffee line's area.
        clickWhen(() -> quantityArea("Coffee"));
        waitFor("the quantity popup", () -> !find(root(), ShopCartQuantityPopupPanel.class).isEmpty());
        // Typing 3 replaces the quantity of 1.
        typeOnNumPad("3");
        waitFor("three coffees", () -> line(0).Quantity.getInt() == 3);
        assertEquals(3, line(0).ItemDetailList.getSize());
        // Three units make three details and a total of 1050, which is 350 per coffee.
        assertEquals(1050, SaleFlow.getShopCart().TotalDue.getMoney());

        clickWhen(() -> quantityArea("Coffee"));
        waitFor("the quantity popup", () -> !find(root(), ShopCartQuantityPopupPanel.class).isEmpty());
        // The Remove row of the popup deletes the whole line, whatever its quantity.
        clickWhen(() -> field(CFG.getLang().Common.Remove.getText()));
        waitFor("the empty cart", () -> SaleFlow.getShopCart().Items.isEmpty());
    }

    @Test
    public void detailsShowATabPerUnitWithTheBillOfMaterials() throws Exception {
        addFromCatalog("Lunch menu");
        waitFor("the menu", () -> SaleFlow.getShopCart().Items.getSize() == 1);
        clickWhen(() -> byIcon(root(), DETAILS_ICON));
        // The matrix cell shows one tab per unit, so a single unit gives exactly one tab.
        waitFor("the matrix cell details", () -> matrixCell() != null && tabs().size() == 1);
        clickWhen(() -> byIcon(root(), PLUS_ICON));
        // The plus button adds a second unit, and with it a second tab.
        waitFor("a tab for the second unit", () -> tabs().size() == 2 && field("Bill of materials") != null);

        clickWhen(() -> field("Bill of materials"));
        FrmBOM bom = waitForDialog(FrmBOM.class);
        clickWhen(() -> field("Drink"));
        waitFor("the drinks", () -> field("Tea") != null);
        clickWhen(() -> field("Tea"));
        waitFor("the options", () -> field("Cake") != null);
        // The dialog's first check box is ticked once the Cake row has appeared, which adds the
        // optional item to the chosen drink.
        SwingUtilities.invokeAndWait(() -> find(bom, JvTouchCheckBox.class).get(0).setChecked(true));
        click(byIcon(bom, OK_ICON));
        waitFor("the dialog to close", () -> find(root(), FrmBOM.class).isEmpty());
        DOShopCartItemDetail detail = line(0).ItemDetailList.getItem(0);
        // Two selected materials: the chosen drink and the optional item.
        assertEquals(2, detail.SelectedMaterialList.getSize());
        // This is the same id string that CatalogSearchTest keeps as TEA_ID.
        assertEquals("00000000-0000-0000-0008-000000000018", detail.SelectedMaterialList.getItem(0).MaterialProductId.getString());
        assertEquals("00000000-0000-0000-001F-000000000002", detail.SelectedMaterialList.getItem(1).ProductBOMId.getString());
    }

    @Test
    public void optionsChosenForAProductGoWithItsLineAndPrice() throws Exception {
        addFromCatalog("T-shirt");
        // the size has one (Size M at first); the print is free to take
        waitFor("the options", () -> button(root(), "Size XL") != null && button(root(), CFG.formatMainCurr(1500)) != null);
        click(button(root(), "Size XL"));
        click(button(root(), "Name print"));
        // The add button's caption becomes 1500 + 200 for XL + 500 for the print = 2200, and
        // clickWhen waits until that caption is there.
        clickWhen(() -> button(root(), CFG.formatMainCurr(2200)));
        waitFor("the t-shirt", () -> SaleFlow.getShopCart().Items.getSize() == 1);
        List<String> options = new ArrayList<>();
        line(0).OptionList.forEach(o -> options.add(o.AttributeItemName.getString()));
        // The list is the failure message; the size check together with containsAll lets the
        // options come in any order.
        assertTrue(options.toString(), options.size() == 2 && options.containsAll(List.of("Size XL", "Name print")));
        assertEquals(2200, SaleFlow.getShopCart().TotalDue.getMoney());
    }

    @Test
    public void checkoutStopsOnALineWithoutItsAccountUntilOneIsEntered() throws Exception {
        addFromCatalog("Engraved brick");
        // OK is clicked with the description left empty.
        click(button(waitForDialog(FrmInput.class), CFG.getLang().Common.Ok.getText()));
        waitFor("the brick", () -> SaleFlow.getShopCart().Items.getSize() == 1);
        // The checkout button is found in the toolbar by the icon name of the checkout action.
        clickWhen(() -> byIcon((Container) Application.tpToolbar, AppPOS.aCheckOut.getIconName()));
        // The first checkout is refused with the AccountRequired message, which is answered with
        // OK.
        answer(CFG.getLang().Common.AccountRequired.getText(), MsgDlgBtn.btnOk.getCaption());
        // the brick's details are open for its account
        waitFor("the account fields", () -> matrixCell() != null && edit("First name") != null);
        // Both names are typed in one dispatch-thread task into the edits found by their field
        // titles.
        SwingUtilities.invokeAndWait(() -> {
            edit("First name").setText("Lia");
            edit("Last name").setText("Berg");
        });
        clickWhen(() -> byIcon(root(), "save.png"));
        // AccountId becomes non-null only once the save has created the account for the unit.
        waitFor("the account", () -> !line(0).ItemDetailList.getItem(0).AccountId.isNull());
        clickWhen(() -> byIcon(root(), BACK_ICON));
        // With the account in place, the second checkout reaches the payment step.
        clickWhen(() -> byIcon((Container) Application.tpToolbar, AppPOS.aCheckOut.getIconName()));
        pastTab("the payment", () -> SaleFlow.getStepPayment().isActive());
        clickWhen(() -> byIcon((Container) Application.tpToolbar, "font-awesome-\uf00d")); // the payment's cancel
        backPastTab("the cart", () -> SaleFlow.getStepSelection().isActive());
    }

    @Test
    public void noteTypedInTheDetailsIsSavedWithTheAccountAndListed() throws Exception {
        addFromCatalog("Engraved brick");
        FrmInput input = waitForDialog(FrmInput.class);
        click(button(input, CFG.getLang().Common.Ok.getText()));
        waitFor("the brick", () -> SaleFlow.getShopCart().Items.getSize() == 1);
        clickWhen(() -> byIcon(root(), DETAILS_ICON));
        waitFor("the matrix cell details", () -> matrixCell() != null && field("Notes") != null);
        clickWhen(() -> field("Notes"));
        // A text area appears in the matrix cell only after the Notes row has been clicked.
        waitFor("the note editor", () -> !find(matrixCell(), JvTextArea.class).isEmpty());
        SwingUtilities.invokeAndWait(() -> find(matrixCell(), JvTextArea.class).get(0).setText("Gift wrap please"));
        // Going back from the note editor returns to the account fields.
        clickWhen(() -> byIcon(root(), BACK_ICON));
        waitFor("the account fields", () -> edit("First name") != null);
        SwingUtilities.invokeAndWait(() -> {
            edit("First name").setText("Nora");
            edit("Last name").setText("Lind");
        });
        clickWhen(() -> byIcon(root(), "save.png"));
        waitFor("the account", () -> !line(0).ItemDetailList.getItem(0).AccountId.isNull());
        String accountId = line(0).ItemDetailList.getItem(0).AccountId.getString();
        // The back office holds exactly one note for the new account, so the note typed before the
        // account existed was saved with it.
        assertEquals(List.of("Gift wrap please"), notes(accountId));

        clickWhen(() -> field("Notes"));
        waitFor("the saved note", () -> !find(matrixCell(), NotePanel.class).isEmpty()
                && texts(find(matrixCell(), NotePanel.class).get(0)).contains("<html>Gift wrap please</html>"));
    }

    @Test
    public void overallDiscountIsTakenOffTheAmountDue() throws Exception {
        addFromCatalog("Adult day ticket");
        waitFor("the ticket", () -> SaleFlow.getShopCart().Items.getSize() == 1);
        clickWhen(() -> byIcon((Container) Application.tpToolbar, AppPOS.aCheckOut.getIconName()));
        // pastTab waits both for the payment step and for its Functions tab to exist.
        pastTab("the payment functions", () -> SaleFlow.getStepPayment().isActive() && tab(CFG.getLang().System.Functions.getText()) != null);
        click(tab(CFG.getLang().System.Functions.getText()));
        clickWhen(() -> function(root(), CFG.getLang().Reservation.Discount.getText()));
        FrmOverAllDiscountAmount frm = waitForDialog(FrmOverAllDiscountAmount.class);
        // "abc" is not an amount.
        SwingUtilities.invokeAndWait(() -> find(frm, JvTouchEdit.class).get(0).setText("abc"));
        click(byIcon(frm, OK_ICON));
        // The error label ends with the rejected text, and the dialog stays open for another try.
        waitFor("the error", () -> texts(frm).stream().anyMatch(t -> t.endsWith("abc")));
        // "2,5" with a decimal comma is read as 2.50.
        SwingUtilities.invokeAndWait(() -> find(frm, JvTouchEdit.class).get(0).setText("2,5"));
        click(byIcon(frm, OK_ICON));
        waitFor("the discount", () -> SaleFlow.getShopCart().TotalDue.getMoney() == 2250);
        // The discount becomes its own cart line at index 1 with a unit price of -250, so the
        // total is 2500 - 250 = 2250.
        assertEquals(-250, line(1).UnitRawPrice.getMoney());
        // paid, the receipt shows the discount line
        clickWhen(() -> button(root(), "Cash"));
        // Confirm is enabled only once a payment method such as Cash has been picked.
        waitFor("confirm enabled", () -> SaleFlow.getStepPayment().aPaymentConfirm.isEnabled());
        clickWhen(() -> byIcon(root(), OK_ICON));
        String receipt = receiptText();
        // The receipt text must hold these lines exactly, including the double spaces and the
        // newlines.
        assertTrue(receipt, receipt.contains("1 x Adult day ticket  EUR 25.00\n1 x Discount  EUR -2.50\nTotal EUR 22.50\n"));
        // Waits for the next sale so that the following test starts from a fresh cart.
        PosUi.waitForNewSale();
    }

    @Test
    public void emptyCartAsksAndEmpties() throws Exception {
        addFromCatalog("Coffee");
        waitFor("the coffee", () -> SaleFlow.getShopCart().Items.getSize() == 1);
        // This is the same toolbar icon name the payment step uses for cancel; on the selection
        // step it asks whether to empty the cart.
        clickWhen(() -> byIcon((Container) Application.tpToolbar, "font-awesome-\uf00d"));
        waitFor("the question", () -> !find(root(), MsgDlg.class).isEmpty());
        // Only the Yes answer empties the cart.
        click(button(find(root(), MsgDlg.class).get(0), MsgDlgBtn.btnYes.getCaption()));
        waitFor("the empty cart", () -> SaleFlow.getShopCart().Items.isEmpty());
    }

    @Test
    public void payLaterOnATabPrintsNoBlankBalance() throws Exception {
        addFromCatalog("Coffee");
        waitFor("the coffee", () -> SaleFlow.getShopCart().Items.getSize() == 1);
        clickWhen(() -> byIcon((Container) Application.tpToolbar, AppPOS.aCheckOut.getIconName()));
        // a new tab, then pay later: the receipt's balance reads 0.00 (it was blank)
        waitFor("the tab step", () -> SaleFlow.getStepOpentab().isActive() && field(CFG.getLang().Common.New.getText()) != null);
        clickWhen(() -> field(CFG.getLang().Common.New.getText()));
        FrmOpentabDetails frm = waitForDialog(FrmOpentabDetails.class);
        clickWhen(() -> byIcon(frm, OK_ICON));
        waitFor("the payment step", () -> SaleFlow.getStepPayment().isActive() && SaleFlow.isOpentab());
        // a method's detail opened and aborted gives the tools back with pay later among them
        clickWhen(() -> button(root(), "Foreign currency"));
        clickWhen(() -> button(root(), CFG.getLang().Common.Abort.getText()));
        clickWhen(PosUi::payLater);
        String receipt = receiptText();
        // The receipt shows 0.00 for both the amount paid and the balance.
        assertTrue(receipt, receipt.contains("Paid EUR 0.00\nBalance EUR 0.00"));
    }

    // ---- helpers ----

    private static DOShopCartItem line(int i) {
        // The model is read again on each call, so lambdas given to waitFor always see the current
        // cart.
        return SaleFlow.getShopCart().Items.getItem(i);
    }

    /** Clicks the catalog tile, going to its folder (main or Shop) first. */
    private static void addFromCatalog(String caption) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable; it counts the
        // polls.
        int[] polls = { 0 };
        waitFor(caption, () -> {
            JvAppleBtn tile = button(root(), caption);
            // The tile is pressed only when it is showing and clickable; otherwise this poll may
            // navigate.
            if (clickable(tile)) {
                press(tile);
                return true;
            }
            JvAppleBtn shop = button(root(), "Shop");
            JvAppleBtn back = byIcon(root(), "font-awesome-\uf3e5");
            // Navigation fires on polls 0, 6, 12 and so on, so after each press a folder change
            // has five polls to show before the next press.
            if (polls[0]++ % 6 == 0) {
                // The Shop tile is taken first; failing that, the back icon leads out of a
                // subfolder.
                if (shop != null)
                    press(shop);
                else if (clickable(back))
                    press(back);
            }
            return false;
        });
        // An empty task queued behind the events of the press; waiting for it makes sure those
        // events have run.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Types the text on the showing num pad and presses its Enter key. */
    private static void typeOnNumPad(String text) throws Exception {
        waitFor("the num pad", () -> !find(root(), NumPadPanel.class).isEmpty());
        NumPadPanel pad = find(root(), NumPadPanel.class).get(0);
        // One pad button per character, so for example "0.5" clicks 0, then ., then 5; the text
        // may only hold characters that have a button on the pad.
        for (char c : text.toCharArray())
            click(button(pad, String.valueOf(c)));
        click(byIcon(pad, ENTER_ICON));
    }

    private static <T extends Component> T waitForDialog(Class<T> cls) throws Exception {
        // Waits until a component of the class is under the root and returns the first one found.
        waitFor(cls.getSimpleName(), () -> !find(root(), cls).isEmpty());
        return find(root(), cls).get(0);
    }

    /** The area of a cart line that opens the quantity popup (over its quantity and amounts). */
    private static Component quantityArea(String productName) {
        // Finds the label whose text is the product name and whose parent is a JvComponent, then
        // looks among that parent's children.
        for (JvLabel l : find(root(), JvLabel.class))
            if (productName.equals(l.getText()) && l.getParent() instanceof JvComponent)
                for (Component c : l.getParent().getComponents())
                    if (c.getClass() == JvComponent.class)
                        return c;
        return null;
    }

    private static SCID_MatrixCell matrixCell() {
        // Null unless the active body is the item details and its active SCID is a matrix cell.
        return Application.tpMain.getActiveBody() instanceof TPB_ShopCartItemDetails
                && ((TPB_ShopCartItemDetails) Application.tpMain.getActiveBody()).getActiveSCID() instanceof SCID_MatrixCell
                ? (SCID_MatrixCell) ((TPB_ShopCartItemDetails) Application.tpMain.getActiveBody()).getActiveSCID() : null;
    }

    /** The unit tabs of the matrix cell details. */
    private static List<Component> tabs() {
        List<Component> list = new ArrayList<>();
        // The unit tabs are matched by simple class name only.
        for (JvComponent c : find(matrixCell(), JvComponent.class))
            if (c.getClass().getSimpleName().equals("TabButton"))
                list.add(c);
        return list;
    }

    /** The showing preference row whose title label reads text, or null. */
    private static Component field(String text) {
        // The first label whose text matches exactly wins, and its parent, the whole row, is
        // returned.
        for (JvLabel l : find(root(), JvLabel.class))
            if (text.equals(l.getText()))
                return l.getParent();
        return null;
    }

    /** The showing edit of the account field whose title starts with text, or null. */
    private static JvDBTouchEdit edit(String title) {
        for (JvDBTouchEdit e : find(root(), JvDBTouchEdit.class)) {
            // The edit's field node has the DOPref field as its parent, and that field carries the
            // title; an edit with no field is skipped.
            JvNode f = e.getField() == null ? null : ((JvNode) e.getField()).getParentNode();
            // A prefix match, so a title that goes on past the given text still matches.
            if (f instanceof DOPref.DOField && ((DOPref.DOField) f).Title.getEmptyString().startsWith(title))
                return e;
        }
        return null;
    }

    private static List<String> notes(String accountId) {
        List<String> list = new ArrayList<>();
        // Asks the back office's note search for the account, passing 1 and 50, and keeps each
        // note's text in the order returned.
        for (DONote note : WsBO.note_Search(accountId, 1, 50).NoteList)
            list.add(note.Note.getString());
        return list;
    }

    private static List<String> texts(Container root) {
        List<String> list = new ArrayList<>();
        // Only JvLabel components count, searched under the given container.
        for (JvLabel l : find(root, JvLabel.class))
            list.add(l.getText());
        return list;
    }
}
