package stubs.backoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvorio.cl.JvDate2;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Entity;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.service.dataobject.DOCmd_Transaction;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOSale;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOTransaction;
import com.alvorio.ticket.library.IShopCartLink;
import com.alvorio.ticket.library.ShopCartController;
import com.alvorio.ticket.library.TransactionController;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;

import java.lang.reflect.Proxy;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sales posted as the POS posts them (the cart built with the project's ShopCartController, the
 * transaction with its TransactionController) and what the stand-in stored of each: a cash sale
 * with a promotion and its void, a voucher payment with an overall discount, a sale on credit, a
 * reservation paid later and a ticket void.
 */
public class SalePostTest {
    static final String ADULT = "00000000-0000-0000-0008-000000000001";
    static final String CHILD = "00000000-0000-0000-0008-000000000002";
    static final String SCHOOL = "00000000-0000-0000-000D-000000000003";
    static final String JOHN = "00000000-0000-0000-000D-000000000002";
    static final String CASH = "00000000-0000-0000-0005-000000000001";
    static final String VOUCHER = "00000000-0000-0000-0005-000000000003";
    static final String CREDIT = "00000000-0000-0000-0005-000000000004";
    static int serial = 100;

    @BeforeClass
    public static void start() throws Exception {
        BackOfficeServer.start(0, BackOfficeServer.defaultSeed());
        CFG.Config.SystemUrl.setString("http://127.0.0.1:" + BackOfficeServer.getPort() + "/bo");
        CFG.setCurrWorkstation(WsBO.workstation_LoadEntWorkstationByAK("POS1"));
    }

    @AfterClass
    public static void stop() {
        BackOfficeServer.stop();
    }

    /** The little of the POS a cart needs: entities from the back office, the workstation's settings, serials. */
    static IShopCartLink link() {
        return (IShopCartLink) Proxy.newProxyInstance(SalePostTest.class.getClassLoader(), new Class<?>[] {IShopCartLink.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "getEntity":
                    DOCmd_Entity cmd = new DOCmd_Entity();
                    cmd.Request.EntityClass.setString(((Class<?>) args[0]).getSimpleName());
                    cmd.Request.EntityId.setString((String) args[1]);
                    JvDocument doc = (JvDocument) ((Class<?>) args[0]).getDeclaredConstructor().newInstance();
                    doc.setXMLString(WsBO.post(cmd).Answer.EntityXML.getString());
                    return doc;
                case "getFiscalDate":
                    return JvDate2.date();
                case "getNextSerial":
                    return ++serial;
                case "getWorkstationId":
                    return CFG.getCurrWorkstation().WorkstationId.getString();
                case "getWksSaleChannelId":
                    return CFG.getCurrWorkstation().SaleChannelId.getString();
                case "getOverAllDiscount_ProductId":
                    return CFG.getCurrWorkstation().OverAllDiscount_ProductId.getString();
                case "getStationSerial":
                    return CFG.getCurrWorkstation().StationSerial.getInt();
                case "getLicenseId":
                    return CFG.getCurrWorkstation().LicenseId.getInt();
                case "getLang":
                    return CFG.getLang();
                case "getRights":
                    return CFG.getRights();
                case "isStepSelectionActive":
                case "isConnected":
                    return true;
                default:
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
            }
        });
    }

    static ShopCartController newCart() {
        ShopCartController scc = new ShopCartController(null, new DOShopCart(), link());
        scc.emptyShopCart(false);
        return scc;
    }

    /** An approved split of the payment method (a negative amount is change or a refund). */
    static DOPayment.Split split(LookupItem type, String payMethodId, long amount) {
        DOPayment.Split s = new DOPayment.Split();
        s.SplitId.setString(UUID.randomUUID().toString());
        s.PaymentType.setLkValue(type);
        s.PayMethodId.setString(payMethodId);
        s.Status.setLkValue(LkSNPaymentStatus.Approved);
        s.Amount.setMoney(amount);
        return s;
    }

    /** Starts the cart's transaction, records the splits, finalizes and posts it as the POS does; the id of its sale. */
    static String post(ShopCartController scc, DOPayment.Split... splits) {
        TransactionController tc = scc.getTransactionController();
        tc.initTransaction(scc.getShopCart());
        for (DOPayment.Split s : splits)
            tc.savePaymentSplit(s);
        DOCmd_PostTransaction trn = tc.finalizeTransaction();
        WsBO.postTransaction(trn);
        return WsBO.sale_find(trn.Request.SaleCodeExt.getString()).getItem(0).SaleId.getString();
    }

    static DOSale sale(String saleId) {
        return WsBO.sale_LoadEntSale(saleId).Sale;
    }

    static DOTransaction lastTransaction(DOSale sale) {
        DOCmd_Transaction q = new DOCmd_Transaction();
        q.Request.Command.setString("Load");
        q.Request.Load.TransactionId.assign(sale.TransactionList.getItem(sale.TransactionList.getSize() - 1).TransactionId);
        return WsBO.transaction(q).Answer.Load.Transaction;
    }

    /** A cart of two adults with 10% off one of them. */
    static ShopCartController promoCart() {
        ShopCartController scc = newCart();
        scc.addToCart(ADULT, null, null, null, 1, 2);
        scc.refreshActivePromoList();
        scc.addPromoToCart(scc.getApplicableRuleList(null).get(0).rule, 1, null);
        return scc;
    }

    @Test
    public void cashSaleWithPromotion() {
        ShopCartController scc = promoCart();
        assertEquals(4750, scc.getShopCart().TotalAmount.getMoney());
        DOPayment.Split change = split(LkSNPaymentType.Cash, CASH, -250);
        change.Change.setBoolean(true);
        DOSale sale = sale(post(scc, split(LkSNPaymentType.Cash, CASH, 5000), change));
        assertEquals(4750, sale.TotalAmount.getMoney());
        assertEquals(4750, sale.PaidAmount.getMoney());
        assertEquals(2, sale.ItemCount.getInt());
        assertTrue(sale.Flags.getString().contains("P"));
        DOTransaction trn = lastTransaction(sale);
        assertEquals("10% off", trn.ItemList.getItem(1).ProductName.getString());
        assertEquals(-250, trn.ItemList.getItem(1).TotalAmount.getMoney());
        assertEquals(2, trn.TicketList.getSize());
    }

    @Test
    public void saleVoidGivesBackWhatWasPaid() {
        String saleId = post(promoCart(), split(LkSNPaymentType.Cash, CASH, 4750));
        ShopCartController scc = newCart(); // loaded as the POS loads a cart
        scc.getShopCart().assign(WsBO.sale_LoadVoidShopCart(saleId, null));
        scc.recalcCartTotals(true, false);
        assertEquals(-4750, scc.getShopCart().TotalDue.getMoney());
        post(scc, split(LkSNPaymentType.Cash, CASH, -4750));
        DOSale sale = sale(saleId);
        assertEquals(0, sale.TotalAmount.getMoney());
        assertEquals(0, sale.PaidAmount.getMoney());
        assertEquals(0, sale.ItemCount.getInt());
    }

    @Test
    public void voucherPaymentWithOverallDiscount() {
        ShopCartController scc = newCart();
        scc.addToCart(CHILD, null, null, null, 1, 1);
        scc.setOverAllDiscount(500);
        DOSale sale = sale(post(scc, split(LkSNPaymentType.Voucher, VOUCHER, 1000)));
        assertEquals(1000, sale.TotalAmount.getMoney());
        assertEquals(1000, sale.PaidAmount.getMoney());
        assertTrue(sale.PaymentList.getItem(0).PaymentType.isLookup(LkSNPaymentType.Voucher));
        assertEquals("Discount", lastTransaction(sale).ItemList.getItem(1).ProductName.getString());
    }

    @Test
    public void saleOnCreditForAnAccount() {
        ShopCartController scc = newCart();
        scc.getShopCart().AccountId.setString(SCHOOL);
        scc.getShopCart().Reservation.WishedPayment.setBoolean(true);
        scc.addToCart(ADULT, null, null, null, 1, 4);
        DOPayment.Split credit = split(LkSNPaymentType.Credit, CREDIT, 10000);
        credit.Detail.Credit.AccountId.setString(SCHOOL);
        DOSale sale = sale(post(scc, credit));
        assertEquals(10000, sale.TotalAmount.getMoney());
        assertEquals("Greenfield School", sale.AccountName.getString());
        assertTrue(sale.Flags.getString().contains("P"));
        DOAccount school = WsBO.account_LoadEntAccount(SCHOOL).Account;
        assertEquals(10000, school.AccountFinance.TotalOpen.getMoney());
        assertEquals(90000, school.AccountFinance.TotalAvailable.getMoney());
    }

    @Test
    public void reservationPaidLater() {
        ShopCartController scc = promoCart();
        scc.getShopCart().AccountId.setString(JOHN);
        String saleId = post(scc); // pay later: no payment
        DOSale sale = sale(saleId);
        assertEquals(4750, sale.TotalAmount.getMoney());
        assertEquals(0, sale.PaidAmount.getMoney());
        assertFalse(sale.Flags.getString().contains("P"));
        assertEquals(2, sale.ItemCount.getInt());

        ShopCartController later = newCart(); // the reservation loaded and paid
        later.getShopCart().assign(WsBO.shopCart_LoadShopCart(saleId)); // its discount with it
        later.recalcCartTotals(true, false);
        assertEquals(4750, later.getShopCart().TotalDue.getMoney());
        assertEquals(saleId, post(later, split(LkSNPaymentType.Cash, CASH, 4750)));
        sale = sale(saleId);
        assertEquals(4750, sale.TotalAmount.getMoney());
        assertEquals(4750, sale.PaidAmount.getMoney());
        assertTrue(sale.Flags.getString().contains("P"));
        assertEquals(2, sale.ItemCount.getInt());
    }

    @Test
    public void ticketVoid() {
        ShopCartController scc = newCart();
        scc.addToCart(ADULT, null, null, null, 1, 1);
        String saleId = post(scc, split(LkSNPaymentType.Cash, CASH, 2500));
        String portfolioId = scc.getTransactionController().getCurrTransaction().Request.PortfolioList.getItem(0).PortfolioId.getString();
        DOPortfolio portfolio = WsBO.portfolio_LookupByPortfolioId(portfolioId);

        ShopCartController refund = newCart();
        refund.addTicketToCart(portfolio, portfolio.TicketList.getItem(0), LkSNTransactionType.TicketVoid, null);
        assertEquals(-2500, refund.getShopCart().TotalAmount.getMoney());
        TransactionController tc = refund.getTransactionController();
        tc.initTransaction(refund.getShopCart());
        tc.savePaymentSplit(split(LkSNPaymentType.Cash, CASH, -2500));
        WsBO.postTransaction(tc.finalizeTransaction()); // names no sale: it goes to the ticket's
        DOSale sale = sale(saleId);
        assertEquals(0, sale.TotalAmount.getMoney());
        assertEquals(0, sale.PaidAmount.getMoney());
        assertEquals(0, sale.ItemCount.getInt());
        assertEquals(-2500, lastTransaction(sale).TotalAmount.getMoney());
        assertTrue(WsBO.portfolio_LookupByPortfolioId(portfolioId).TicketList.getItem(0).TicketStatus.isLookup(LkSNTicketStatus.Voided));
    }
}
