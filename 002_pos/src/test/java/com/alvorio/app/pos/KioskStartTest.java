package com.alvorio.app.pos;

import static com.alvorio.app.pos.PosUi.clickInPage;
import static com.alvorio.app.pos.PosUi.find;
import static com.alvorio.app.pos.PosUi.pageText;
import static com.alvorio.app.pos.PosUi.root;
import static com.alvorio.app.pos.PosUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.kiosk.ui.KioskMainPanel;
import com.alvorio.app.pos.library.BLPos;
import com.alvorio.forms.FrmBoard;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOSale;
import com.alvorio.ticket.dataobject.DOTransaction;
import com.alvorio.ticket.lookup.LkSNPaymentType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.backoffice.BackOfficeServer;

/**
 * The POS of the kiosk workstation KSK1 (rights' BoardType Kiosk) started with auto login, in its
 * own JVM: the kiosk panel stands in the board's place, its browser shows the start page, and
 * sales are made on the pages, whose scripts send the program their commands. The payment page
 * offers the kiosk's cash (the virtual cash machine) and its credit card (the card terminal
 * stand-in); each sale ends on the goodbye page, back to the languages with OK.
 */
public class KioskStartTest {

    @BeforeClass
    public static void start() throws Exception {
        PosUi.start("KSK1", "<AutoLoginName>cashier</AutoLoginName>");
        waitFor("the start page", () -> pageText(root()).contains("Start"));
        clickInPage(root(), "Start");
    }

    @AfterClass
    public static void stop() {
        BackOfficeServer.stop();
    }

    @Test
    public void kioskSaleChangesItsCartLineWithThePagesPlusAndMinusAndIsPaidInCash() throws Exception {
        waitFor("the kiosk", () -> FrmMain.getInstance().getMainPanel() instanceof KioskMainPanel);
        assertTrue(find(root(), FrmBoard.class).isEmpty());
        waitFor("the languages", () -> pageText(root()).contains("English")); // once the devices are found ready
        clickInPage(root(), "English");
        waitFor("the catalog tiles", () -> pageText(root()).contains("Adult day ticket"));
        clickInPage(root(), "Adult day ticket");
        waitFor("the cart line", () -> quantity() == 1 && pageText(root()).contains("+"));
        clickInPage(root(), "+");
        waitFor("two tickets", () -> quantity() == 2 && pageText(root()).contains("EUR 50.00"));
        clickInPage(root(), "-");
        waitFor("one ticket", () -> quantity() == 1 && pageText(root()).contains("Total EUR 25.00"));
        clickInPage(root(), "Checkout");
        waitFor("both methods", () -> pageText(root()).contains("Cash") && pageText(root()).contains("Credit card"));
        String pnr = BLPos.getCurrentPNR();
        clickInPage(root(), "Cash"); // the cash machine takes a few seconds to collect and give the change
        assertTrue(storedSale(pnr).PaymentList.getItem(0).PaymentType.isLookup(LkSNPaymentType.Cash));
    }

    @Test
    public void cardSaleIsApprovedOnTheCardTerminal() throws Exception {
        waitFor("the languages", () -> pageText(root()).contains("English"));
        clickInPage(root(), "English");
        waitFor("the catalog tiles", () -> pageText(root()).contains("Coffee"));
        clickInPage(root(), "Coffee");
        waitFor("the cart line", () -> quantity() == 1 && pageText(root()).contains("Total EUR 3.50"));
        clickInPage(root(), "Checkout");
        waitFor("the payment methods", () -> pageText(root()).contains("Credit card"));
        clickInPage(root(), "Credit card");
        waitFor("the PIN pad page", () -> pageText(root()).contains("PIN pad"));
        String pnr = BLPos.getCurrentPNR();
        try (Socket pinPad = new Socket(InetAddress.getLoopbackAddress(), 9955);
                BufferedReader in = new BufferedReader(new InputStreamReader(pinPad.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(pinPad.getOutputStream(), true, StandardCharsets.UTF_8)) {
            assertEquals("Insert the card: 3.50", in.readLine());
            out.println("4111 1111 1111 1111");
            assertEquals("Approved 3.50", in.readLine());
        }
        assertTrue(storedSale(pnr).PaymentList.getItem(0).PaymentType.isLookup(LkSNPaymentType.CreditCard));
    }

    /** Waits for the goodbye page, then presses its OK; the sale (its PNR) as the back office stored it. */
    private static DOTransaction storedSale(String pnr) throws Exception {
        waitFor("the goodbye page", () -> pageText(root()).contains("Thank you"));
        waitFor("the stored sale", () -> !WsBO.sale_find(pnr).isEmpty());
        DOSale sale = WsBO.sale_LoadEntSale(WsBO.sale_find(pnr).getItem(0).SaleId.getString()).Sale;
        clickInPage(root(), "OK");
        return WsBO.transaction_Load(sale.TransactionList.getItem(0).TransactionId.getString());
    }

    private static int quantity() {
        return SaleFlow.getShopCart().Items.isEmpty() ? 0 : SaleFlow.getShopCart().Items.getItem(0).Quantity.getInt();
    }
}
