/*
 * Walks the POS catalog and its searches through the live Swing tree. Class setup logs in the
 * cashier and confirms the starting fund, and each test empties the cart, goes home and selects
 * the Main tab. Tests click tiles and tabs found by caption or tooltip, tell which screen is up
 * from the type of the active TaskPadBody, and assert on the cart lines in SaleFlow. The tile and
 * tab helpers wait until their component exists before returning it, so a test can chain clicks
 * across screens that appear later.
 */
package com.alvorio.app.pos;

import static com.alvorio.app.pos.PosUi.button;
import static com.alvorio.app.pos.PosUi.byIcon;
import static com.alvorio.app.pos.PosUi.click;
import static com.alvorio.app.pos.PosUi.confirmStartingFund;
import static com.alvorio.app.pos.PosUi.find;
import static com.alvorio.app.pos.PosUi.manualInput;
import static com.alvorio.app.pos.PosUi.root;
import static com.alvorio.app.pos.PosUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmManualInputSearch;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.library.ProductExtCodeCache;
import com.alvorio.app.pos.library.ProductSearchCache;
import com.alvorio.app.pos.ui.BtnTicket;
import com.alvorio.app.pos.ui.SearchPrefEditor;
import com.alvorio.app.pos.ui.TPB_Event;
import com.alvorio.app.pos.ui.TPB_Performance;
import com.alvorio.app.pos.ui.TPB_ProdTypeSearch;
import com.alvorio.app.pos.ui.TPB_ProductFamily;
import com.alvorio.app.pos.ui.TPB_ResSearch;
import com.alvorio.app.pos.ui.TP_PosMain;
import com.alvorio.app.pos.ui.media.TPB_MediaLookup;
import com.alvorio.cl.JvDateUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.ProductSearchBean;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.ui.TaskPadTabButton;
import com.alvorio.ui.TouchGridRow;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvWaitGlass;
import com.alvorio.vcl.pref.JvPrefEditorComplex;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.backoffice.BackOfficeServer;

/**
 * Catalog browsing and product search as a user runs them: catalog folders, events,
 * performances, categories and product families down to a product added to the cart; the product
 * type search; manual input of a product code, a barcode or a media code; products downloaded
 * after the start are known by their codes.
 */
public class CatalogSearchTest {
    /**
     * The product id that the code "TEA" must resolve to in the last test.
     */
    private static final String TEA_ID = "00000000-0000-0000-0008-000000000018";

    @BeforeClass
    public static void start() throws Exception {
        PosUi.start("<AutoLoginName>cashier</AutoLoginName>");
        confirmStartingFund();
    }

    @AfterClass
    public static void stop() {
        BackOfficeServer.stop();
    }

    /** Each test starts on the main catalog with an empty cart. */
    @Before
    public void home() throws Exception {
        SwingUtilities.invokeAndWait(() -> SaleFlow.getStepSelection().emptyShopCart());
        PosUi.home();
        waitFor("the catalog", () -> Application.tpMain.getActiveBody() == main().tpbPosMain);
        // Selecting Main makes every test start in the same catalog folder, whichever tab was left
        // open.
        click(tab("Main"));
    }

    @Test
    public void catalogFolderEventAndPerformanceLeadToTheTicket() throws Exception {
        click(tile(main().tpbPosMain, "Shows"));
        click(tile(main().tpbPosMain, "Open-air concert"));
        // The event body must be active and show at least one performance row.
        waitFor("the performances", () -> body() instanceof TPB_Event && !performanceRows().isEmpty());
        TaskPadListItem row = performanceRows().get(0);
        // The row's texts are kept before the click and used at the end to match the start time.
        List<String> rowTexts = texts(row);
        click(row);
        waitFor("the performance", () -> body() instanceof TPB_Performance);
        BtnTicket ticket = (BtnTicket) tile(body(), "Concert standing");
        // 4000 minor units, formatted in the main currency, is 40.00.
        assertEquals(CFG.formatMainCurr(4000L), ticket.getPrice());
        click(ticket);
        waitFor("the ticket in the cart", () -> SaleFlow.getShopCart().Items.getSize() == 1);
        assertEquals("Concert standing", SaleFlow.getShopCart().Items.getItem(0).ProductName.getString());
        // the ticket is for the performance of the clicked row (its start time shown on the row)
        DOPerformanceRef perf = SaleFlow.getShopCart().Items.getItem(0).PerformanceList.getItem(0);
        // The short-format start time of the line's performance must be among the clicked row's
        // labels, which ties the ticket to that row.
        assertTrue(rowTexts.contains(JvDateUtils.format(perf.DateTimeFrom.getDate(), VgsDef.ShortTimeFormat)));
    }

    @Test
    public void categoriesAndProductFamiliesLeadToTheirProducts() throws Exception {
        click(tab("Tickets"));
        click(tile(main().tpbPosMain, "Tickets"));
        click(tile(main().tpbPosMain, "Child day ticket"));
        waitFor("the child ticket", () -> SaleFlow.getShopCart().Items.getSize() == 1);

        click(tab("Main"));
        click(tile(main().tpbPosMain, "Shop"));
        click(tile(main().tpbPosMain, "Drinks"));
        // The Drinks tile opens a product family body rather than adding to the cart.
        waitFor("the family", () -> body() instanceof TPB_ProductFamily);
        click(tile(body(), "Coffee"));
        waitFor("the coffee", () -> SaleFlow.getShopCart().Items.getSize() == 2);
        assertEquals("Coffee", SaleFlow.getShopCart().Items.getItem(1).ProductName.getString());
    }

    @Test
    public void productSearchFindsByNameAndAddsTheClickedProduct() throws Exception {
        click(button(root(), AppPOS.aProdSearch.getCaption()));
        waitFor("the search", () -> body() instanceof TPB_ProdTypeSearch);
        TPB_ProdTypeSearch search = (TPB_ProdTypeSearch) body();
        // on a first start the products come in with the store snapshot: the user searches once they are in
        waitFor("the products in the index", () -> ProductSearchCache.searchProducts("adult", null, null, null).size() == 2);
        // The text is set on the dispatch thread in the first text field of the search toolbar.
        SwingUtilities.invokeAndWait(() -> find(search.getToolbar(), JTextField.class).get(0).setText("adult"));
        click(button(root(), CFG.getLang().Common.Apply.getText()));
        waitFor("the results", () -> find(search, TouchGridRow.class).size() == 2);
        TouchGridRow<?> gift = null;
        // Keeps the last row whose product code is GIFT50, one of the two matches for "adult".
        for (TouchGridRow<?> r : find(search, TouchGridRow.class))
            if (((ProductSearchBean) r.getDoc()).Product.ProductCode.isSameString("GIFT50"))
                gift = r;
        click(gift);
        waitFor("the voucher in the cart", () -> SaleFlow.getShopCart().Items.getSize() == 1);
        assertEquals("GIFT50", SaleFlow.getShopCart().Items.getItem(0).ProductCode.getString());
        // Clicking a result leaves the search body.
        assertTrue(body() != search);
    }

    @Test
    public void manualInputAddsByCodeOrBarcodeAndFindsTheMedia() throws Exception {
        // A media code opens the media lookup with its product instead of adding to the cart.
        manualInput("10000100000876600000038");
        waitFor("the media lookup", () -> body() instanceof TPB_MediaLookup && texts(body()).contains("Adult day ticket"));
        PosUi.home();

        // A product code adds its product directly.
        manualInput("CHILD");
        waitFor("the child ticket", () -> SaleFlow.getShopCart().Items.getSize() == 1);
        // A barcode also adds its product, here as the second line.
        manualInput("8712345678906");
        waitFor("the coffee", () -> SaleFlow.getShopCart().Items.getSize() == 2);
        assertEquals("Coffee", SaleFlow.getShopCart().Items.getItem(1).ProductName.getString());

        manualInput("no-such-code");
        // The form is taken right after manualInput returns, without waiting.
        FrmManualInputSearch frm = find(root(), FrmManualInputSearch.class).get(0);
        waitFor("the refusal", () -> texts(frm).contains(CFG.getLang().Common.BarcodeNotFound.getText()));
        // The refusal is closed by the form's icon button.
        click(byIcon(frm, "font-awesome-\uf00d"));
    }

    @Test
    public void reservationSearchShowsTheEventAndDateOfEachReservation() throws Exception {
        click(button(root(), AppPOS.aResSearch.getCaption()));
        waitFor("the search", () -> body() instanceof TPB_ResSearch);
        click(button(root(), CFG.getLang().Common.Apply.getText()));
        // The regex expects the event name, a numeric date with a four-digit year and then the
        // time.
        waitFor("the concert's performance", () -> texts(body()).stream().anyMatch(t -> t != null && t.matches("Open-air concert - \\d+/\\d+/\\d{4} .+")));
        // the event filter's search typed and cleared at once: its wait indicator goes with it
        click(find(root(), JvPrefEditorComplex.class).get(0).findFieldBean("event").pField);
        waitFor("the event search", () -> !find(root(), SearchPrefEditor.class).isEmpty());
        JTextField text = find(find(root(), SearchPrefEditor.class).get(0), JTextField.class).get(0);
        // Typing and clearing happen in one dispatch-thread task, so both edits land before any
        // search result comes back.
        SwingUtilities.invokeAndWait(() -> { text.setText("concert"); text.setText(""); });
        // Gives a pending search one second to end, then flushes the dispatch thread, so the
        // removal of a wait glass would already show.
        Thread.sleep(1000);
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(find(find(root(), SearchPrefEditor.class).get(0), JvWaitGlass.class).isEmpty());
    }

    /** A product first downloaded after the start is found by its code (the cache announces it). */
    @Test
    public void aProductDownloadedAfterTheStartIsFoundByItsCode() throws Exception {
        // Loads the product by id at run time through OC.getSync.
        OC.getSync(DOEnt_Product.class, TEA_ID);
        assertEquals(TEA_ID, ProductExtCodeCache.findProductIdByCode("TEA"));
    }

    // ---- helpers ----

    private static TP_PosMain main() {
        return (TP_PosMain) Application.tpMain;
    }

    private static TaskPadBody body() {
        return main().getActiveBody();
    }

    /** The showing tile with this caption under root, once it is there. */
    private static JvAppleBtn tile(Container root, String caption) throws Exception {
        JvAppleBtn[] found = new JvAppleBtn[1];
        // The assignment inside the condition keeps the button found on the successful poll.
        waitFor("the tile " + caption, () -> (found[0] = button(root, caption)) != null);
        return found[0];
    }

    private static TaskPadTabButton tab(String title) throws Exception {
        TaskPadTabButton[] found = new TaskPadTabButton[1];
        waitFor("the tab " + title, () -> {
            for (TaskPadTabButton b : find(root(), TaskPadTabButton.class))
                if (title.equals(b.getToolTipText()))
                    found[0] = b;
            return found[0] != null;
        });
        return found[0];
    }

    private static List<TaskPadListItem> performanceRows() {
        List<TaskPadListItem> rows = find(body(), TaskPadListItem.class);
        // Rows are filtered by simple class name, leaving only performance rows.
        rows.removeIf(r -> !r.getClass().getSimpleName().equals("TPLI_Performance"));
        return rows;
    }

    private static List<String> texts(Container root) {
        List<String> list = new ArrayList<>();
        // Any JLabel subclass counts, so entries may be null; the reservation test checks for
        // null.
        for (JLabel l : find(root, JLabel.class))
            list.add(l.getText());
        return list;
    }
}
