package com.alvorio.app.pos;

import static com.alvorio.app.pos.PosUi.clickInPage;
import static com.alvorio.app.pos.PosUi.find;
import static com.alvorio.app.pos.PosUi.pageText;
import static com.alvorio.app.pos.PosUi.root;
import static com.alvorio.app.pos.PosUi.waitFor;
import static org.junit.Assert.assertTrue;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.kiosk.ui.KioskMainPanel;
import com.alvorio.forms.FrmBoard;
import com.alvorio.forms.FrmMain;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.backoffice.BackOfficeServer;

/**
 * The POS of the kiosk workstation KSK1 (rights' BoardType Kiosk) started with auto login, in its
 * own JVM: the kiosk panel stands in the board's place, its browser shows the start page, and a
 * sale is made on the pages, whose scripts send the program their commands.
 */
public class KioskStartTest {

    @BeforeClass
    public static void start() throws Exception {
        PosUi.start("KSK1", "<AutoLoginName>cashier</AutoLoginName>");
    }

    @AfterClass
    public static void stop() {
        BackOfficeServer.stop();
    }

    @Test
    public void kioskSaleChangesItsCartLineWithThePagesPlusAndMinus() throws Exception {
        waitFor("the kiosk", () -> FrmMain.getInstance().getMainPanel() instanceof KioskMainPanel);
        assertTrue(find(root(), FrmBoard.class).isEmpty());
        waitFor("the start page", () -> pageText(root()).contains("Start"));
        clickInPage(root(), "Start");
        waitFor("the languages", () -> pageText(root()).contains("English")); // once the devices are found ready
        clickInPage(root(), "English");
        waitFor("the catalog tiles", () -> pageText(root()).contains("Adult day ticket"));
        clickInPage(root(), "Adult day ticket");
        waitFor("the cart line", () -> quantity() == 1 && pageText(root()).contains("+"));
        clickInPage(root(), "+");
        waitFor("two tickets", () -> quantity() == 2 && pageText(root()).contains("EUR 50.00"));
        clickInPage(root(), "-");
        waitFor("one ticket", () -> quantity() == 1 && pageText(root()).contains("Total EUR 25.00"));
    }

    private static int quantity() {
        return SaleFlow.getShopCart().Items.isEmpty() ? 0 : SaleFlow.getShopCart().Items.getItem(0).Quantity.getInt();
    }
}
