/*
 * Tests ShopCartController against an IShopCartLink built as a dynamic proxy that serves products
 * and taxes from the entities map. setUp registers products P1 at 1000 and P2 at 400 and a 10
 * percent VAT tax, then builds a fresh cart and controller for each test. Each test fills the cart
 * through addToCart and then checks either the recalculated cart totals or the
 * DOCmd_PostTransaction that the controller's TransactionController builds from the cart. The
 * entities map is the only state the proxy reads, so a product or tax exists for the controller
 * only once it has been put there.
 */
package com.alvorio.ticket.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvorio.cl.JvDate2;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.entity.dataobject.DOEnt_Tax;
import com.alvorio.ticket.dataobject.DOPromoRule;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOUnitTax;
import com.alvorio.ticket.lookup.LkSNPromoActionType;
import com.alvorio.ticket.lookup.LkSNRoundingType;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOTicketRef;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNWorkstationType;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Cart arithmetic, taxes, discounts, promotion matching and the transaction built from the cart.
 */
public class ShopCartControllerTest {

    /**
     * Entities keyed by id; the proxy's getEntity looks up its second argument here, so an id
     * never put in the map comes back as null.
     */
    private final Map<String, Object> entities = new HashMap<>();
    private DOShopCart cart;
    private ShopCartController ctl;

    @Before
    public void setUp() {
        // Only the methods named in the switch get real answers. Every other method answers by its
        // return type: false, 0, 0L or null. The primitive defaults are required because a proxy
        // whose handler returns null for a primitive return type throws NullPointerException.
        IShopCartLink link = (IShopCartLink) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IShopCartLink.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getEntity":
                            // The lookup key is the second argument of getEntity, so ids such as
                            // "P1" or "VAT" must match the map keys exactly.
                            return entities.get(args[1]);
                        case "isStepSelectionActive":
                            return true;
                        case "getLang":
                            return new com.alvorio.dataobject.DOWsLang.DOLangItem();
                        case "getMainCurrencyRoundingType":
                            // Fixed rounding settings make the asserted amounts independent of any
                            // configured currency.
                            return LkSNRoundingType.Algebraic;
                        case "getMainCurrencySmallestDenomination":
                            return 1L;
                        case "getWorkstationType":
                            // Reporting POS here is what makes the POS document template match in
                            // the sale test.
                            return LkSNWorkstationType.POS;
                        default:
                            Class<?> t = method.getReturnType();
                            if (t == boolean.class)
                                return Boolean.FALSE;
                            if (t == int.class)
                                return 0;
                            // Any other reference return type gets null.
                            return (t == long.class) ? (Object) 0L : null;
                    }
                });
        // P2 never gets a tax line, so it adds its 400 to the subtotal and nothing to the tax.
        product("P1", 1000);
        product("P2", 400);
        DOEnt_Tax vat = new DOEnt_Tax();
        // A rate of 10 gives a tax of 100 on a unit price of 1000.
        vat.Tax.TaxRate.setFloat(10f);
        entities.put("VAT", vat);
        cart = new DOShopCart();
        ctl = new ShopCartController(null, cart, link);
    }

    /**
     * Registers a product whose id and name are both the given id and whose price list has a
     * single price with no channel set.
     */
    private void product(String id, long price) {
        DOEnt_Product ent = new DOEnt_Product();
        ent.Product.ProductId.setString(id);
        ent.Product.ProductName.setString(id);
        ent.Product.PriceList.add().Price.setMoney(price);
        entities.put(id, ent);
    }

    /**
     * Links a line to the VAT entity by id only; the 10 percent rate is read from the entities map
     * when totals are recalculated.
     */
    private static void addTax(DOShopCart.DOShopCartItem item) {
        DOUnitTax tax = item.UnitTaxList.add();
        tax.TaxId.setString("VAT");
    }

    @Test
    public void totalsQuantitiesAndTaxes() {
        // The last argument is the quantity: 2 here, and the extra unit added below brings the
        // line to 3.
        DOShopCart.DOShopCartItem p1 = ctl.addToCart("P1", null, null, null, 1, 2);
        addTax(p1);
        ctl.addToCart("P2", null, null, null, 1, 1);
        // A second add of the same product returns the existing line instead of opening a new one.
        assertEquals("same product merges into its line", p1, ctl.addToCart("P1", null, null, null, 1, 1));
        ctl.recalcCartTotals(true, false);
        assertEquals(3, p1.Quantity.getInt());
        assertEquals("one detail per unit", 3, p1.ItemDetailList.getSize());
        // Worked numbers: tax 10 percent of 1000 is 100 per unit, so 1100 per unit and 3 × 1100 =
        // 3300 for the line. The subtotal is 3 × 1000 + 400 = 3400, the tax is 300 because P2 is
        // untaxed, and the total is 3700.
        assertEquals(100, p1.UnitTax.getMoney());
        assertEquals(1100, p1.UnitAmount.getMoney());
        assertEquals(3300, p1.TotalAmount.getMoney());
        assertEquals(3400, cart.SubTotal.getMoney());
        assertEquals(300, cart.TotalTax.getMoney());
        assertEquals(3700, cart.TotalAmount.getMoney());
        // 3 units of P1 plus 1 unit of P2.
        assertEquals(4, ctl.getTotalTicketQuantity());

        // Subtracting 3 from a quantity of 3 reaches 0. Only the untaxed P2 line is left, so the
        // amount due is 400.
        ctl.editItemQuantity(p1, -3);
        assertNull("a line at quantity 0 leaves the cart", ctl.findCartItemByProductId("P1"));
        assertEquals(400, cart.TotalDue.getMoney());
    }

    @Test
    public void discountsLowerTheTaxedTotal() {
        DOShopCart.DOShopCartItem p1 = ctl.addToCart("P1", null, null, null, 1, 1);
        addTax(p1);
        // The discount sits on the detail of the only unit. Tax is taken on 1000 - 200 = 800,
        // giving 80, and the total is 800 + 80 = 880.
        p1.ItemDetailList.getItem(0).ItemDiscountList.add().DiscountAmount.setMoney(200);
        ctl.recalcCartTotals(false, false);
        assertEquals("tax on the discounted net", 80, p1.TotalTax.getMoney());
        assertEquals(200, p1.TotalDiscount.getMoney());
        assertEquals(880, cart.TotalAmount.getMoney());
    }

    @Test
    public void promotionTakesEveryUnitAtOnce() {
        DOPromoRule rule = new DOPromoRule();
        rule.ProductId.setString("PROMO");
        // A percentage discount whose value of 5000 the assertion below reads as half of each
        // unit.
        rule.PromoDiscountType.setLkValue(LkSNPromoActionType.PercDiscount);
        rule.PromoDiscountValue.setMoney(5000);
        rule.Combinable.setBoolean(true);
        // The rule has to be in the active list for the controller to consider it.
        ctl.promoUtils.setActiveRules(Collections.singletonList(rule));
        ctl.addToCart("P2", null, null, null, 1, 1);
        ctl.addToCart("P1", null, null, null, 1, 1);

        ctl.addPromoToCart(rule, 1, null);
        // P2 loses 200 of its 400 and P1 loses 500 of its 1000, so 1400 - 700 = 700 remains. The
        // rule is then no longer applicable, because no unit is left for it.
        assertEquals("half of each unit", 1400 - 200 - 500, cart.TotalAmount.getMoney());
        assertFalse(ctl.isPromoApplicable(rule));
    }

    @Test
    public void transactionCarriesLinesPerformancesAndUnits() {
        DOPerformanceRef perf = new DOPerformanceRef();
        perf.PerformanceId.setString("PERF-1");
        // The performance reference is passed as the third argument for both units of the line.
        ctl.addToCart("P1", null, perf, null, 1, 2);
        DOCmd_PostTransaction trn = ctl.getTransactionController().initTransaction(cart);

        DOCmd_PostTransaction.DORequest.DOSaleItem item = trn.Request.SaleItemList.getItem(0);
        assertArrayEquals(new String[] { "PERF-1" }, item.Performances.getArray());
        // 2 units at 1000 with no tax line.
        assertEquals(2000, item.TotalAmount.getMoney());
        assertEquals("one portfolio per unit", 2, trn.Request.PortfolioList.getSize());
    }

    @Test
    public void aSaleKeepsItsTransactionAndRecordsEachTicketOnce() {
        // A template for the POS workstation type; the link reports POS, so the new line takes
        // these document ids.
        DOProduct.DODocTemplateItem docs = ((DOEnt_Product) entities.get("P1")).Product.DocTemplateList.add();
        docs.WorkstationType.setLkValue(LkSNWorkstationType.POS);
        docs.DocTemplateIDs.setArray(new String[] { "TICKET" });
        DOShopCart.DOShopCartItem item = ctl.addToCart("P1", null, null, null, 1, 1);
        assertArrayEquals("the line prints the product's POS media", new String[] { "TICKET" }, item.DocTemplateIDs.getArray());

        TransactionController tc = ctl.getTransactionController();
        DOCmd_PostTransaction trn = tc.initTransaction(cart);
        DOPayment.Split split = new DOPayment.Split();
        split.SplitId.setString("S1");
        split.Amount.setMoney(600);
        split.Status.setLkValue(LkSNPaymentStatus.Approved);
        // An approved split of 600 is recorded on the transaction before it is started again.
        tc.savePaymentSplit(split);
        // A second initTransaction on the same cart returns the same object, with the payment
        // already taken.
        assertSame("started again at confirm, the sale keeps its transaction", trn, tc.initTransaction(cart));
        assertEquals("and the payment already taken", 1, trn.Request.PaymentList.getSize());

        DOShopCart.DOShopCartItem.DOShopCartItemDetail detail = item.ItemDetailList.getItem(0);
        DOTicketRef ticket = new DOTicketRef();
        ticket.TicketSerial.setInt(7);
        ticket.Barcode.setString("CODE7");
        ticket.TicketStatus.setLkValue(LkSNTicketStatus.Inactive);
        // The same ticket is saved twice, first inactive and then active with an encode time; the
        // asserts show the second save updates the one media entry and marks it printed.
        tc.saveMedia(ticket, item, detail, "TICKET");
        ticket.TicketStatus.setLkValue(LkSNTicketStatus.Active);
        ticket.EncodeDateTime.setDate2(JvDate2.now());
        DOCmd_PostTransaction.DORequest.DOMedia media = tc.saveMedia(ticket, item, detail, "TICKET");
        assertEquals("one media per ticket", 1, tc.findPortfolioByGroup(detail.PortfolioGroup.getString()).MediaList.getSize());
        assertTrue(media.MediaPrinted.getBoolean());
        assertEquals("CODE7", media.MediaCodeList.getItem(0).MediaCode.getString());

        // A financed part of 400 is added to the cart before finalizing; it appears as the second
        // payment, after the 600 split.
        cart.InstallmentContractIssue.InstallmentContractId.setString("IC1");
        cart.InstallmentContractIssue.FinancedAmount.setMoney(400);
        trn.Request.Paid.setBoolean(false);
        tc.finalizeTransaction();
        assertFalse("a flag the flow set stays", trn.Request.Paid.getBoolean());
        assertEquals("the financed part is paid by installments", 400, trn.Request.PaymentList.getItem(1).PaymentAmount.getMoney());
    }

    @Test
    public void transactionCarriesTheEnteredMediaAndTheConfirmationWish() {
        DOShopCart.DOShopCartItem item = ctl.addToCart("P1", null, null, null, 1, 1);
        DOShopCart.DOShopCartItem.DOShopCartItemDetail detail = item.ItemDetailList.getItem(0);
        // The card code entered for this unit becomes the media code of the unit's portfolio.
        detail.MediaCodeNew.setArray(new String[] { "CARD1" });
        cart.SendOrderConfirmation.setBoolean(true);
        cart.ReceiptEmailAddress.setString("ann@example.com");
        DOCmd_PostTransaction trn = ctl.getTransactionController().initTransaction(cart);
        DOCmd_PostTransaction.DORequest.DOMedia media = trn.Request.PortfolioList.getItem(0).MediaList.getItem(0);
        assertEquals("the card entered at media input is the unit's media", "CARD1", media.MediaCodeList.getItem(0).MediaCode.getString());
        assertTrue(trn.Request.SendOrderConfirmation.getBoolean());
        assertEquals("ann@example.com", trn.Request.ReceiptEmailAddress.getString());
    }
}
