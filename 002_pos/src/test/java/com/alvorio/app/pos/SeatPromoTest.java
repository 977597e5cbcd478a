/*
 * Drives the running point-of-sale UI from the JUnit thread to sell extras, then checks the cart
 * and the back office after each step. The class setup starts the app, logs in, confirms the
 * starting fund and waits for the store snapshot once for all tests. Each test taps controls
 * through the static PosUi helpers, waits on conditions over SaleFlow's shop cart and asserts
 * amounts in minor units (2500 is 25.00). Edits to fields and direct cart changes go through
 * SwingUtilities.invokeAndWait, so they run on the event thread in order with the UI's own work.
 * After each test, cleanUp aborts any open step, empties the cart and returns to the default body,
 * so the tests don't depend on their order.
 */
package com.alvorio.app.pos;

import static com.alvorio.app.pos.PosUi.button;
import static com.alvorio.app.pos.PosUi.click;
import static com.alvorio.app.pos.PosUi.clickWhen;
import static com.alvorio.app.pos.PosUi.confirmStartingFund;
import static com.alvorio.app.pos.PosUi.enabledByIcon;
import static com.alvorio.app.pos.PosUi.find;
import static com.alvorio.app.pos.PosUi.function;
import static com.alvorio.app.pos.PosUi.loginAsAdmin;
import static com.alvorio.app.pos.PosUi.pastTab;
import static com.alvorio.app.pos.PosUi.root;
import static com.alvorio.app.pos.PosUi.systemFunction;
import static com.alvorio.app.pos.PosUi.tab;
import static com.alvorio.app.pos.PosUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmCouponPickup;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmTaxExempt;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.ui.BtnTicket;
import com.alvorio.app.pos.ui.SeatMapPanel;
import com.alvorio.app.pos.ui.TPB_PromoRule;
import com.alvorio.app.pos.ui.TPB_SaleChannelPickup;
import com.alvorio.app.pos.ui.TP_ShopCart;
import com.alvorio.app.pos.ui.account.TPB_AccountEdit;
import com.alvorio.app.pos.ui.account.TPB_AccountSearch;
import com.alvorio.forms.FrmInput;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Seat;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOCartSeat;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOShopCartItemDetail;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFormPanel;
import com.alvorio.vcl.JvFunctionPanel;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchCheckBox;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.backoffice.BackOfficeServer;

/**
 * Selling extras as a user runs them: the seat map and seat hold, promotions,
 * coupons and memberships, and the presale, hidden products, tax exempt and sale channel
 * functions.
 */
public class SeatPromoTest {
    /**
     * Icon name of the control that submits the pickup forms and the promotion body; enabledByIcon
     * looks controls up by it.
     */
    private static final String OK_ICON = "font-awesome-\uf00c";
    /**
     * Id passed as the first argument of seat_LoadSeatStatus in freeSeats; the seat ids looked up
     * in its answer come from the Magic show seats held in the cart.
     */
    private static final String MAGIC_PERF = "00000000-0000-0000-000A-000000000001";

    @BeforeClass
    public static void start() throws Exception {
        PosUi.start("");
        // The login and the starting fund are done once for the class, and no test logs out, so
        // every test runs in this one session.
        loginAsAdmin();
        confirmStartingFund();
        // the store snapshot's downloads drop the cached seat map panels
        waitFor("the store snapshot", () -> !CFG.Config.LastStoreSnapshot.isNull());
    }

    @AfterClass
    public static void stop() {
        // Stops the BackOfficeServer that the tests' WsBO calls and the app reach, once every test
        // has run.
        BackOfficeServer.stop();
    }

    /** Each test starts from an empty cart on the main body. */
    @After
    public void cleanUp() throws Exception {
        // Runs as one task on the event thread, so the step abort, the emptying and the navigation
        // can't interleave with UI events still queued from the test.
        SwingUtilities.invokeAndWait(() -> {
            // A test that ends in another step, such as payment, has that step aborted before the
            // cart is emptied.
            if (!SaleFlow.getStepSelection().isActive())
                SaleFlow.stepAborted(SaleFlow.getActiveStep());
            SaleFlow.shopCartController.emptyShopCart(true);
            Application.tpMain.goToDefault();
        });
    }

    /**
     * Two taps on Magic show seat put two seats in one line; the cart then needs a hold, which
     * shows as NeedHold set and the seat hold action enabled.
     */
    @Test
    public void seatsAreHeldMovedOnTheMapAndReleasedWithTheCart() throws Exception {
        press("Shows");
        press("Magic show");
        press("Magic show seat");
        press("Magic show seat");
        waitFor("two seats to hold", () -> SaleFlow.getShopCart().NeedHold.getBoolean() && AppPOS.aSeatHold.isEnabled());
        // the item's details show the seat map before the seats are held
        clickWhen(() -> enabledByIcon(find(root(), TP_ShopCart.class).get(0), "font-awesome-\uf054"));
        waitFor("the seat map tab", () -> tab(CFG.getLang().Seat.SeatMap.getText()) != null);

        click(button(root(), AppPOS.aSeatHold.getCaption()));
        waitFor("the hold", () -> SaleFlow.getShopCart().HasHold.getBoolean() && !AppPOS.aSeatHold.isEnabled());
        DOShopCartItem item = SaleFlow.getShopCart().Items.getItem(0);
        assertEquals(List.of("A3", "A4"), seatNames(item));
        assertEquals(2, item.HoldedQuantity.getInt());
        String a3 = item.ItemDetailList.getItem(0).SeatList.getItem(0).SeatId.getString();
        // Asked without a hold id, A3 has 0 free; asked with the cart's HoldId, it has 1. That
        // difference is how the test tells its own hold from seats taken by someone else.
        assertEquals(0, freeSeats(a3, null));
        assertEquals(1, freeSeats(a3, SaleFlow.getShopCart().HoldId.getString()));

        // on the map the held block moves to B5 and B6
        click(tab(CFG.getLang().Seat.SeatMap.getText()));
        // Both seats must be drawn before the clicks, because seat() returns null until a map
        // panel shows them.
        waitFor("the seat map", () -> seat("B-5") != null && seat("A-3") != null);
        // Clicking A3 takes the held block. The mouse-enter dispatched on B-5 gives that seat the
        // hover a moving pointer would bring before the click that drops the block there.
        click(seat("A-3"));
        SwingUtilities.invokeAndWait(() -> seat("B-5").dispatchEvent(new MouseEvent(seat("B-5"), MouseEvent.MOUSE_ENTERED,
                System.currentTimeMillis(), 0, 5, 5, 0, false)));
        click(seat("B-5"));
        waitFor("the seats moved", () -> List.of("B5", "B6").equals(seatNames(item)));
        // A3 is back to 1 free and B5 is down to 0, so the move released the old seats and held
        // the new ones rather than adding to them.
        assertEquals(1, freeSeats(a3, null));
        String b5 = item.ItemDetailList.getItem(0).SeatList.getItem(0).SeatId.getString();
        assertEquals(0, freeSeats(b5, null));

        // emptying the cart gives the seats back
        click(enabledByIcon(root(), AppPOS.aEmptyCart.getIconName()));
        waitFor("the confirmation", () -> find(root(), MsgDlg.class).size() == 1);
        click(button(find(root(), MsgDlg.class).get(0), MsgDlgBtn.btnYes.getCaption()));
        // The wait also needs HoldId to be cleared, so the release has gone out before B5 is
        // counted free again.
        waitFor("an empty cart", () -> SaleFlow.getShopCart().Items.isEmpty() && SaleFlow.getShopCart().HoldId.isNull());
        assertEquals(1, freeSeats(b5, null));
    }

    @Test
    public void optionalAndManualPromotionsGiveTheirDiscount() throws Exception {
        press("Adult day ticket");
        waitFor("the promo button", () -> enabledByIcon(root(), AppPOS.aPromo.getIconName()) != null);
        click(enabledByIcon(root(), AppPOS.aPromo.getIconName()));
        waitFor("the promotions", () -> Application.tpMain.getActiveBody() instanceof TPB_PromoRule);
        click(enabledByIcon((Container) Application.tpMain.getActiveBody(), OK_ICON));
        // The adult ticket is 2500, so the 10% promotion adds a -250 line: 2500 - 250 = 2250. Once
        // the promotion is applied, the promo action is hidden.
        waitFor("the discount", () -> SaleFlow.getShopCart().TotalDue.getMoney() == 2250);
        assertEquals("10% off", SaleFlow.getShopCart().Items.getItem(1).ProductName.getString());
        assertFalse(AppPOS.aPromo.isVisible());

        // a manual promotion with a discount chosen by the user (5% to 20%) takes the place of the other
        SwingUtilities.invokeAndWait(() -> SaleFlow.shopCartController.removeItem(SaleFlow.getShopCart().Items.getItem(1)));
        press("Child day ticket");
        waitFor("the two tickets", () -> SaleFlow.getShopCart().TotalDue.getMoney() == 4000);
        click(enabledByIcon((Container) Application.tpToolbar, "font-awesome-\uf015"));
        waitFor("the promo tab", () -> tab(CFG.getLang().Common.Promo.getText()) != null);
        click(tab(CFG.getLang().Common.Promo.getText()));
        waitFor("the staff discount", () -> button(root(), "Staff discount") != null && button(root(), "Staff discount").isEnabled());
        click(button(root(), "Staff discount"));
        waitFor("the discount input", () -> !find(root(), FrmInput.class).isEmpty());
        FrmInput input = find(root(), FrmInput.class).get(0);
        // The input opens at the top of its allowed range, 20.00, and a label states the bounds.
        assertEquals("20.00", find(input, JTextField.class).get(0).getText());
        assertTrue(find(input, JvLabel.class).stream().anyMatch(l -> "Discount from 5.00% to 20.00%".equals(l.getText())));
        SwingUtilities.invokeAndWait(() -> find(input, JTextField.class).get(0).setText("8"));
        click(button(input, CFG.getLang().Common.Ok.getText()));
        // 8% of both tickets, and nothing left for a second tap
        waitFor("the staff discount line", () -> SaleFlow.getShopCart().TotalDue.getMoney() == 3680);
        assertEquals("Staff discount", SaleFlow.getShopCart().Items.getItem(2).ProductName.getString());
        // 8% of 4000 is 320, so the line is -320 and the due is 4000 - 320 = 3680.
        assertEquals(-320, SaleFlow.getShopCart().Items.getItem(2).TotalAmount.getMoney());
        assertFalse(button(root(), "Staff discount").isEnabled());

        // the line follows the units left: a Child more and one less keep it, the Child deleted leaves 8% of the Adult
        press("Child day ticket");
        waitFor("two children", () -> SaleFlow.getShopCart().Items.getItem(1).Quantity.getInt() == 2);
        // The supplier gives null until the cart panel shows that icon enabled, so clickWhen waits
        // for it. This click lowers the Child quantity back to 1, and the discount line still
        // reads -320.
        clickWhen(() -> enabledByIcon(find(root(), TP_ShopCart.class).get(0), "font-awesome-\uf068"));
        waitFor("one child", () -> SaleFlow.getShopCart().Items.getItem(1).Quantity.getInt() == 1);
        assertEquals(-320, SaleFlow.getShopCart().Items.getItem(2).TotalAmount.getMoney());
        // Deleting the Child line leaves the Adult and the discount line at index 1: 8% of 2500 is
        // -200, and the due is 2500 - 200 = 2300.
        clickWhen(() -> enabledByIcon(find(root(), TP_ShopCart.class).get(0), "font-awesome-\uf2ed"));
        waitFor("the Adult alone", () -> SaleFlow.getShopCart().Items.getSize() == 2);
        assertEquals(-200, SaleFlow.getShopCart().Items.getItem(1).TotalAmount.getMoney());
        assertEquals(2300, SaleFlow.getShopCart().TotalDue.getMoney());

        // the promotion line has no product: checkout lists the payment methods of the product lines
        click(enabledByIcon(root(), AppPOS.aCheckOut.getIconName()));
        pastTab("the payment methods", () -> SaleFlow.getStepPayment().isActive() && button(root(), "Cash") != null);
    }

    @Test
    public void voidOfATicketIsOfferedNoPromotion() throws Exception {
        press(AppPOS.aMediaLookup.getCaption());
        waitFor("the media pickup", () -> !find(root(), FrmMediaPickup.class).isEmpty());
        FrmMediaPickup pickup = find(root(), FrmMediaPickup.class).get(0);
        SwingUtilities.invokeAndWait(() -> find(pickup, JvTouchEdit.class).get(0).setText("10000100000876600000038")); // an adult ticket
        click(enabledByIcon(pickup, OK_ICON));
        clickWhen(() -> find(root(), JvFunctionPanel.class).stream()
                .filter(p -> p.isEnabled() && find(p, JvLabel.class).stream().anyMatch(l -> "Void".equals(l.getText()))).findFirst().orElse(null));
        // Voiding the adult ticket read from its media gives a due of -2500; such a cart shows no
        // promotion action, yet checkout stays enabled.
        waitFor("the void line", () -> SaleFlow.getShopCart().TotalDue.getMoney() == -2500);
        SwingUtilities.invokeAndWait(() -> { }); // the cart's change is through
        assertFalse(AppPOS.aPromo.isVisible());
        assertTrue(enabledByIcon(root(), AppPOS.aCheckOut.getIconName()) != null);
    }

    @Test
    public void couponGivesItsPromotionOnce() throws Exception {
        press("Adult day ticket");
        addCoupon("SUMMER10");
        waitFor("the coupon line", () -> SaleFlow.getShopCart().Items.getSize() == 2
                && !SaleFlow.getShopCart().Items.getItem(1).ItemDetailList.isEmpty());
        DOShopCartItem line = SaleFlow.getShopCart().Items.getItem(1);
        assertEquals("10% off", line.ProductName.getString());
        // The coupon code is kept as the first media code reference of the line's first detail.
        assertEquals("SUMMER10", line.ItemDetailList.getItem(0).MediaCodeRef.getArray()[0]);
        assertEquals(2250, SaleFlow.getShopCart().TotalDue.getMoney());
        addCoupon("SUMMER10"); // the one ticket is discounted already
        waitFor("the dialog to close", () -> find(root(), FrmCouponPickup.class).isEmpty());
        addCoupon("BOGUS1"); // an unknown code is no coupon, no error
        waitFor("the dialog to close", () -> find(root(), FrmCouponPickup.class).isEmpty());
        // The cart still has two lines, so neither the repeated coupon nor the unknown code added
        // anything.
        assertEquals(2, SaleFlow.getShopCart().Items.getSize());
    }

    @Test
    public void membershipReadFromItsMediaGoesOnTheCart() throws Exception {
        waitFor("the tile", () -> PosUi.clickable(button(root(), AppPOS.aAddMember.getCaption())));
        SwingUtilities.invokeLater(() -> PosUi.press(button(root(), AppPOS.aAddMember.getCaption()))); // the dialog is modal
        waitFor("the media input", () -> !find(root(), FrmMediaPickup.class).isEmpty());
        FrmMediaPickup frm = find(root(), FrmMediaPickup.class).get(0);
        SwingUtilities.invokeAndWait(() -> find(frm, JvTouchEdit.class).get(0).setText("10000100000876600000012"));
        click(enabledByIcon(frm, OK_ICON));
        // The wait is on the membership's TicketId; the product and account names are checked only
        // after it is set.
        waitFor("the membership", () -> !SaleFlow.getShopCart().MembershipTicket.TicketId.isNull());
        assertEquals("Annual membership", SaleFlow.getShopCart().MembershipTicket.ProductName.getString());
        assertEquals("Anna Rossi", SaleFlow.getShopCart().MembershipTicket.AccountName.getString());
    }

    @Test
    public void presaleAddsItsSurchargeToTheSeat() throws Exception {
        // Presale is a toggle. The finally block taps it again, so later tests run without presale
        // even when an assertion fails.
        click(button(root(), AppPOS.aPresaleToggleAction.getCaption()));
        try {
            assertTrue(AppPOS.aPresaleToggleAction.isSelected());
            press("Shows");
            press("Magic show");
            // The price shown on the seat button must read 33.00 before the seat is sold, which
            // shows presale pricing reached the catalog.
            waitFor("the presale price", () -> button(root(), "Magic show seat") != null
                    && String.valueOf(((BtnTicket) button(root(), "Magic show seat")).getPrice()).contains("33.00"));
            press("Magic show seat");
            waitFor("the seat", () -> SaleFlow.getShopCart().TotalDue.getMoney() == 3300);
            // 3300 due with a presale unit amount of 300 means the seat's own price is 3000.
            assertEquals(300, SaleFlow.getShopCart().Items.getItem(0).PresaleUnitAmount.getMoney());
        } finally {
            click(button(root(), AppPOS.aPresaleToggleAction.getCaption()));
        }
        assertFalse(AppPOS.aPresaleToggleAction.isSelected());
    }

    @Test
    public void hiddenEventsShowDisabled() throws Exception {
        press("Shows");
        waitFor("the shows", () -> button(root(), "Magic show") != null);
        assertEquals(null, button(root(), "Summer festival"));
        systemFunction(AppPOS.aToggleHiddenProducts.getCaption()); // shown on WORKSTATION-A, the tests' COMPUTERNAME
        try {
            waitFor("the hidden event", () -> button(root(), "Summer festival") != null);
            assertFalse(button(root(), "Summer festival").isEnabled());
            assertTrue(button(root(), "Magic show").isEnabled());
        } finally {
            // Toggled back in finally, so the hidden event is gone again for the other tests
            // whatever happens above.
            systemFunction(AppPOS.aToggleHiddenProducts.getCaption());
        }
        waitFor("the event hidden again", () -> button(root(), "Summer festival") == null);
    }

    @Test
    public void taxExemptTakesTheTaxOff() throws Exception {
        press("Shows");
        press("Open-air concert");
        press("Concert standing");
        // 4400 due is 4000 net plus 400 tax. Exempting takes the 400 off, and a second tap on the
        // toggle brings it back.
        waitFor("the taxed ticket", () -> SaleFlow.getShopCart().TotalTax.getMoney() == 400);
        assertEquals(4400, SaleFlow.getShopCart().TotalDue.getMoney());
        click(button(root(), AppPOS.aTaxExempt.getCaption()));
        waitFor("no tax", () -> SaleFlow.getShopCart().TotalTax.getMoney() == 0);
        assertEquals(4000, SaleFlow.getShopCart().TotalDue.getMoney());
        assertTrue(AppPOS.aTaxExempt.isSelected());
        click(button(root(), AppPOS.aTaxExempt.getCaption()));
        waitFor("the tax back", () -> SaleFlow.getShopCart().TotalTax.getMoney() == 400 && !AppPOS.aTaxExempt.isSelected());
    }

    @Test
    public void accountsCertificateMakesTheCartTaxExempt() throws Exception {
        press("Shows");
        press("Open-air concert");
        press("Concert standing");
        waitFor("the taxed ticket", () -> SaleFlow.getShopCart().TotalTax.getMoney() == 400);
        openAccount("smith");
        waitFor("the functions", () -> function(root(), CFG.getLang().Common.TaxExempt.getText()) != null
                && function(root(), CFG.getLang().Common.TaxExempt.getText()).isEnabled());
        click(function(root(), CFG.getLang().Common.TaxExempt.getText()));
        waitFor("the tax exempt form", () -> !find(root(), FrmTaxExempt.class).isEmpty());
        FrmTaxExempt frm = find(root(), FrmTaxExempt.class).get(0);
        // The certificate code is typed and the form's first check box ticked, then the form is
        // submitted by its icon. The cart becomes exempt, and the code is stored on the account in
        // the back office as well.
        SwingUtilities.invokeAndWait(() -> find(frm, JvTouchEdit.class).get(0).setText("TX-42"));
        click(find(frm, JvTouchCheckBox.class).get(0));
        click(enabledByIcon(frm, "font-awesome-\uf07a"));
        waitFor("the exempt cart", () -> SaleFlow.getShopCart().TaxExempt.getBoolean() && SaleFlow.getShopCart().TotalTax.getMoney() == 0);
        assertEquals("John Smith", SaleFlow.getShopCart().AccountName.getString());
        assertEquals("TX-42", WsBO.account_LoadEntAccount("00000000-0000-0000-000D-000000000002").Account.TaxExemptCertificateCode.getString());
    }

    @Test
    public void saleChannelPickedForTheAccountIsStored() throws Exception {
        // Id of the account opened by the search; it is used to load the record back from the back
        // office once the channel is picked.
        String school = "00000000-0000-0000-000D-000000000003";
        openAccount("greenfield");
        waitFor("the credit tab", () -> tab(CFG.getLang().Account.Credit.Credit.getText()) != null);
        click(tab(CFG.getLang().Account.Credit.Credit.getText()));
        click(function(root(), CFG.getLang().SaleChannel.SaleChannel.getText()));
        waitFor("the web shop", () -> saleChannel("Web shop") != null);
        click(saleChannel("Web shop"));
        waitFor("the question", () -> find(root(), MsgDlg.class).size() == 1);
        click(button(find(root(), MsgDlg.class).get(0), MsgDlgBtn.btnYes.getCaption()));
        // The channel is checked on the account's finance record, not on screen, so the Yes answer
        // must have stored it.
        waitFor("the stored channel", () -> "WEB".equals(WsBO.account_LoadEntAccount(school).Account.AccountFinance.SaleChannelCode.getString()));
    }

    // ---- helpers ----

    /** Waits for the showing button with this caption and clicks it. */
    private static void press(String caption) throws Exception {
        waitFor(caption, () -> button(root(), caption) != null);
        click(button(root(), caption));
    }

    /**
     * Adds a coupon code through the coupon pickup dialog. It returns as soon as OK is clicked,
     * without waiting for the dialog to close, so callers wait on the cart or on the dialog's
     * absence.
     */
    private static void addCoupon(String code) throws Exception {
        waitFor("the tile", () -> PosUi.clickable(button(root(), AppPOS.aAddCoupon.getCaption())));
        SwingUtilities.invokeLater(() -> PosUi.press(button(root(), AppPOS.aAddCoupon.getCaption()))); // the dialog is modal
        waitFor("the coupon pickup", () -> !find(root(), FrmCouponPickup.class).isEmpty());
        FrmCouponPickup frm = find(root(), FrmCouponPickup.class).get(0);
        SwingUtilities.invokeAndWait(() -> find(frm, JvTouchEdit.class).get(0).setText(code));
        click(enabledByIcon(frm, OK_ICON));
    }

    /** Finds the one account of the text with the account search tile, which opens it. */
    private static void openAccount(String text) throws Exception {
        press(AppPOS.aAccSearch.getCaption());
        waitFor("the search", () -> !find(root(), TPB_AccountSearch.class).isEmpty());
        // setFullText runs on the event thread. Apply then runs the search, and the wait needs the
        // account edit body with its function panels before callers look for functions.
        SwingUtilities.invokeAndWait(() -> find(root(), TPB_AccountSearch.class).get(0).setFullText(text));
        press(CFG.getLang().Common.Apply.getText());
        waitFor("the account", () -> Application.tpMain.getActiveBody() instanceof TPB_AccountEdit
                && !find(root(), JvFunctionPanel.class).isEmpty());
    }

    /**
     * Seat names of every detail of the item, in detail order and then seat order, e.g. [A3, A4]
     * for the two held seats.
     */
    private static List<String> seatNames(DOShopCartItem item) {
        List<String> names = new ArrayList<>();
        for (DOShopCartItemDetail detail : item.ItemDetailList)
            for (DOCartSeat seat : detail.SeatList)
                names.add(seat.SeatName.getString());
        return names;
    }

    /** The seat's free quantity on the back office, for someone else or for the hold. */
    private static int freeSeats(String seatId, String holdId) {
        // Loads all seat statuses for MAGIC_PERF as seen with holdId (null for anyone's view) and
        // returns the free quantity of the matching seat; a seat missing from the answer fails the
        // test.
        for (DOCmd_Seat.DOAnswer.DOLoadSeatStatusAnswer.DOSeatStatus s : WsBO.seat_LoadSeatStatus(MAGIC_PERF, holdId, null, null).SeatList)
            if (s.SeatId.isSameString(seatId))
                return s.QuantityFree.getInt();
        throw new AssertionError("no seat " + seatId);
    }

    /** The showing seat of the seat map with this name ("A-3"). */
    private static Component seat(String name) {
        // Searches every seat map panel on screen by tooltip text and returns the first match; the
        // result is null while no map shows the seat.
        for (SeatMapPanel map : find(root(), SeatMapPanel.class))
            for (JvComponent c : find(map, JvComponent.class))
                if (name.equals(c.getToolTipText()))
                    return c;
        return null;
    }

    /** The row of the sale channel pickup with this channel. */
    private static JvFormPanel.FieldEntryBasePanel saleChannel(String name) {
        // A row matches when any of its labels equals the channel name; the result is null until
        // the pickup is shown.
        for (TPB_SaleChannelPickup pickup : find(root(), TPB_SaleChannelPickup.class))
            for (JvFormPanel.FieldEntryBasePanel row : find(pickup, JvFormPanel.FieldEntryBasePanel.class))
                if (find(row, JvLabel.class).stream().anyMatch(l -> name.equals(l.getText())))
                    return row;
        return null;
    }
}
