/*
 * Shows the open-tab task pad's tables as a scrollable list under a header row, with a toolbar
 * that holds the action panels, an Available/In use filter and a details editor for the selected
 * table's tab. tableSearch loads the tab list and the table list on a worker thread.
 * renderTableList then rebuilds the rows and counts the statuses, and filterTableList hides rows
 * by filter and reselects the active table. In two-step mode, clicking a row fills the toolbar
 * with a DOPref of editable fields. Confirming them copies the values into the tab and saves it on
 * a worker thread, and a failed save rolls the row and fields back. The active table is held on
 * the owning TPB_Opentab, and the selection helpers read and write it through getActiveTable and
 * setActiveTable.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.library.OpentabManager;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LkCommonStatus;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ticket.dataobject.DOOpentabRef;
import com.alvorio.ticket.dataobject.DOOpentabTable;
import com.alvorio.ticket.lookup.LkSNTableStatus;
import com.alvorio.ui.TPB_Pref;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.IvInlineRadioListener;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFunctionPanel;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvInlineRadioPanel;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.util.List;

import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Tab content owned by a TPB_Opentab. When twoStepsProcess is true, a click selects a row for
 * editing its details; when it is false, a click on a row with a tab loads that tab straight away.
 */
public class OpentabTabTable extends TaskPadTabContent {

    /**
     * Holds the header and one TableRow per shown table. Every selection helper scans its
     * components, so a row's selected flag is the only record of which row is picked.
     */
    private final JvComponent pListTableContent = new JvComponent(this);
    private final JvTouchScrollPane pTableList = new JvTouchScrollPane(this, pListTableContent);
    private final boolean twoStepsProcess;
    public final Toolbar toolbar;
    private final TPB_Opentab tpbOpentab;
    /**
     * This count and inUseQty are reset and recounted on each render and only feed the filter
     * labels.
     */
    private int availableQty = 0;
    private int inUseQty = 0;
    /**
     * An empty array means no filter, and filterTableList then shows every row.
     */
    private int[] filters = new int[0]; //0:Available, 1:In use


    public OpentabTabTable(TPB_Opentab opentabBase, boolean twoStepsProcess) {
        super(opentabBase);
        this.tpbOpentab = opentabBase;
        this.twoStepsProcess = twoStepsProcess;
        // The toolbar starts with an empty DOPref; the details fields are only built once a table
        // is selected.
        this.toolbar = new OpentabTabTable.Toolbar(this, twoStepsProcess,new DOPref());

        setIconName("font-awesome-\uf2e7");
        setTitle(CFG.getLang().OpenTab.Tables.getText());
        setLayout(new BorderLayout());
        setToolbar(toolbar);
        add(pTableList, BorderLayout.CENTER);

        pListTableContent.setLayout(new JvBlockLayout());
    }

    /**
     * Reloads with no table to keep, so filterTableList ends by clearing the details and the
     * active table.
     */
    @Override
    protected void doActivate(boolean force) {
        super.doActivate(force);
        tableSearch(force, null);
    }

    /**
     * Clearing the selection here means the details editor and the active table start empty on the
     * next activation.
     */
    @Override
    protected void doDeactivate() {
        super.doDeactivate();
        resetSelection();
    }

    public int[] getFilters() {
        return filters;
    }

    /**
     * Stores the array as given; rows are not refiltered until filterTableList runs.
     */
    public void setFilters(int[] filters) {
        this.filters = filters;
    }
    
    private DOOpentabTable getActiveTable(){
        return tpbOpentab.getActiveTable();
    }

    //<editor-fold defaultstate="collapsed" desc="* INNER CLASS : ToolBar *">
    public class Toolbar extends TPB_Pref {

        /**
         * Fired when the filter options change. It stores the chosen indexes and refilters while
         * keeping the current active table selected. The loading flag is reset in finally even if
         * the call throws.
         */
        private class InlineRadioListener implements IvInlineRadioListener {

            @Override
            public void changed(int[] selIndexes) {
                setFilters(selIndexes);
                tpbOpentab.setLoading(true);
                try {
                    filterTableList(getActiveTable());
                } finally {
                    tpbOpentab.setLoading(false);
                }
            }
        }
        /**
         * A field initializer, so it already exists when the constructor passes it to ilFilters.
         */
        private final transient Toolbar.InlineRadioListener listner = new InlineRadioListener();
        public final JvComponent pBody = new JvComponent(this);
        public final JvComponent pFilter = new JvComponent(this);
        private final JvRoundPanel pRound = new JvRoundPanel(this, pBody);
        private final JvRoundPanel pRoundFilter = new JvRoundPanel(this, pFilter);
        /**
         * Option index 0 is Available and index 1 is In use, matching the checks in
         * filterTableList; the labels show a count of 0 until renderTableList replaces them.
         */
        public final JvInlineRadioPanel ilFilters;

        public Toolbar(IvHR owner, boolean twoStepsProcess, DOPref pref) {
            super(owner, pref, true);
            //aApply icon
            aApply.setIconName("font-awesome-\uf053");
            
            ilFilters = new JvInlineRadioPanel(this, new String[]{
                    CFG.getLang().OpenTab.FilterAvailable.getText(new String[]{"0"}),
                    CFG.getLang().OpenTab.FilterInUse.getText(new String[]{"0"})
            }, true, listner);

            
            // In one-step mode there is no details step, so confirm and cancel are placed directly
            // on the toolbar.
            if (!twoStepsProcess) {
                addTool(new JvAppleBtn(this, tpbOpentab.aConfirm), 2, 2, 1);
                addTool(new JvAppleBtn(this, tpbOpentab.aCancel), 2, 2, 1);
            }

            
            // The custom pane gets two round panels in this order: the action functions, then the
            // filter options.
            getCustomPane().setLayout(new JvBlockLayout());
            getCustomPane().add(pRound);
            pBody.setLayout(new JvBlockLayout());
            pBody.add(new JvFunctionPanel(this, tpbOpentab.aNew, tpbOpentab.aNew.getIconName(), 
                    CFG.getLang().Common.New.getText(), 
                    CFG.getLang().OpenTab.OpentabNewActionHint.getText()));
            pBody.add(new JvFunctionPanel(this, tpbOpentab.aLoad, tpbOpentab.aLoad.getIconName(), 
                    CFG.getLang().Common.ShopCart.getText(), 
                    CFG.getLang().OpenTab.OpentabShopcartActionHint.getText()));
            pBody.add(new JvFunctionPanel(this, tpbOpentab.aPay, tpbOpentab.aPay.getIconName(), 
                    CFG.getLang().Common.Checkout.getText(), 
                    CFG.getLang().OpenTab.OpentabCheckoutActionHint.getText()));
            pBody.add(new JvFunctionPanel(this, tpbOpentab.aPrint, tpbOpentab.aPrint.getIconName(),
                    CFG.getLang().DocTemplate.Receipt.getText(),
                    CFG.getLang().Sale.OrderReceiptActionHint.getText()));
            getCustomPane().setLayout(new JvBlockLayout());
            getCustomPane().add(pRoundFilter);
            pFilter.setLayout(new JvBlockLayout());
            pFilter.add(ilFilters);
            
            // Runs last so that Apply's visibility reflects the initial state, with no active
            // table yet.
            doEnableDisable();
        }

        /**
         * Apply uses a back-arrow icon here and clears the selection instead of applying.
         */
        @Override
        protected void fireApply() {
            resetSelection();
        }

        @Override
        protected void fireRefreshTools() {
            super.fireRefreshTools();
            doEnableDisable();
        }

        /**
         * After the editor finishes, the edited values are pushed into the tab and saved if they
         * changed.
         */
        @Override
        protected void fireDone(JvPrefEditorBase pref) {
            super.fireDone(pref);
            doPrefConfirmed();
        }

        /**
         * Apply is shown only in two-step mode, when the editor is not showing Done, and when a
         * table is active; Reset is always hidden.
         */
        @Override
        protected void doEnableDisable() {
            super.doEnableDisable();
            aApply.setVisible(twoStepsProcess && !aDone.isVisible() && tpbOpentab.getActiveTable()!= null);
            aReset.setVisible(false);
        }
        
        /**
         * Writes a tab's stored values back into the fields that doSelectTable created, using the
         * same field IDs, so those fields must already exist. A party number of 0 or less clears
         * the party field, just as doSelectTable leaves it blank.
         */
        public void restoreToolbarDetails(DOOpentabRef opentab) {
            getField("tableId").StoredValue.assign(opentab.TableId);
            getField("tableId").DisplayValue.assign(opentab.TableName);
            getField("waiterId").StoredValue.assign(opentab.WaiterId);
            getField("waiterId").DisplayValue.assign(opentab.WaiterName);
            if (opentab.PartyNumber.getInt() > 0) {
                getField("party").StoredValue.setString(opentab.PartyNumber.getString());
                getField("party").DisplayValue.setString(opentab.PartyNumber.getString());
            } else {
                getField("party").StoredValue.setString(null);
                getField("party").DisplayValue.setString(null);
            }
            getField("owner").StoredValue.assign(opentab.Owner);
            getField("owner").DisplayValue.assign(opentab.Owner);
            getField("note").StoredValue.assign(opentab.OpentabDesc);
            getField("note").DisplayValue.assign(opentab.OpentabDesc);
        }
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="* INNER CLASS : TableRowHeader *">
    private class TableRowHeader extends TaskPadListItem {

        private final JvLabel lblTableCode;
        private final JvLabel lblTableStatus;
        private final JvLabel lblTabCode;
        private final JvLabel lblOrderCode;
        private final JvLabel lblNumParty;
        private final JvLabel lblAmount;
        private final JvLabel lblItems;

        /**
         * Header with the same grid and cell codes as TableRow, leaving the icon cell empty, so
         * that captions line up with the row values; it is not selected on mouse down.
         */
        public TableRowHeader(IvHR owner) {
            super(owner);
            setBackground(JvColor.fromHex("dbdde4"));

            //Matte border
            int m = VgsDef.BoardBtn.ButtonMargin * 2;
            // The inner margin is twice the button margin on each side, and a 1-pixel bottom line
            // separates the header from the rows.
            Border brdInner = new EmptyBorder(m, m, m, m);
            Border brdOuter = new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor);
            setBorder(new CompoundBorder(brdOuter, brdInner));

            //createLabel
            setSelectOnMouseDown(false);
            lblTableCode = createLBL(CFG.getLang().Common.Table.getText(), true);
            lblTableStatus = createLBL(CFG.getLang().Common.Status.getText(), false);
            lblTableStatus.setBold(true);
            lblTabCode = createLBL(CFG.getLang().Common.Code.getText(), true);
            lblOrderCode = createLBL(CFG.getLang().Common.Sale.getText(), false);
            lblOrderCode.setBold(true);
            lblNumParty = createLBL(CFG.getLang().OpenTab.PartySeats.getText(), true, 0, 1);
            lblAmount = createLBL(CFG.getLang().Common.Amount.getText(), true, 4, 3);
            lblItems = createLBL(CFG.getLang().Common.Items.getText(), false, 4, 1);
            lblItems.setBold(true);

            //calculate columns
            setLayout(new JvGridLayout(20, 2));
            add(JvGridLayout.encode(1, 0, 7, 1), lblTableCode);
            add(JvGridLayout.encode(1, 1, 7, 1), lblTableStatus);
            add(JvGridLayout.encode(8, 0, 6, 1), lblTabCode);
            add(JvGridLayout.encode(8, 1, 6, 1), lblOrderCode);
            add(JvGridLayout.encode(14, 0, 3, 2), lblNumParty);
            add(JvGridLayout.encode(17, 0, 3, 1), lblAmount);
            add(JvGridLayout.encode(17, 1, 3, 1), lblItems);
        }
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="* INNER CLASS : TableRow *">    

    private class TableRow extends TaskPadListItem {

        private final JvLabel lblIcon = new JvLabel(this);
        private final JvLabel lblTableCode;
        private final JvLabel lblTableStatus;
        private final JvLabel lblTabCode;
        private final JvLabel lblOrderCode;
        private final JvLabel lblNumParty;
        private final JvLabel lblAmount;
        private final JvLabel lblItems;
        /**
         * setTable can replace table, but opentab is looked up only once in the constructor and is
         * not refreshed.
         */
        private DOOpentabTable table;
        private DOOpentabRef opentab;

        public TableRow(IvHR owner, DOOpentabTable table) {
            super(owner);

            this.table = table;
            // Null when the manager has no tab for this table; refreshDetails then leaves every
            // label empty.
            this.opentab = OpentabManager.getOpentabByTableId(table.TableId.getString());
            // In one-step mode only rows that have a tab get selected on mouse down.
            setSelectOnMouseDown(!twoStepsProcess && opentab != null);
            lblIcon.setIcon(JvImageCache.getIcon("table.png", VgsDef.FlatListItem.IconSize));
            
            lblTableCode = createLBL("", true);
            lblTableStatus = createLBL("", false);
            lblTabCode = createLBL("", true);
            lblOrderCode = createLBL("", false);
            lblNumParty = createLBL("", true, 0, 0);
            lblAmount = createLBL("", true, 4, 3);
            lblItems = createLBL("", false, 4, 1);
            //calculate columns
            setLayout(new JvGridLayout(20, 2));
            add(JvGridLayout.encode(0, 0, 1, 2), lblIcon);
            add(JvGridLayout.encode(1, 0, 7, 1), lblTableCode);
            add(JvGridLayout.encode(1, 1, 7, 1), lblTableStatus);
            add(JvGridLayout.encode(8, 0, 6, 1), lblTabCode);
            add(JvGridLayout.encode(8, 1, 6, 1), lblOrderCode);
            add(JvGridLayout.encode(14, 0, 3, 2), lblNumParty);
            add(JvGridLayout.encode(17, 0, 3, 1), lblAmount);
            add(JvGridLayout.encode(17, 1, 3, 1), lblItems);
            // Fills the labels as soon as they are placed in the grid.
            refreshDetails();
        }

        /**
         * Draws a strip down the left edge, as wide as the button margin, in the color of the
         * table's common status, but only when that status is set.
         */
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (!table.CommonStatus.isNull()) {
                g.setColor(LkCommonStatus.getColor(table.CommonStatus.getLkValue()));
                g.fillRect(0, 0, VgsDef.BoardBtn.ButtonMargin, getHeight()-1);
            }
        }

        /**
         * In two-step mode a click toggles the row. It records the old state, clears every row and
         * the active table, then selects the opposite state and builds or clears the details, so
         * clicking the selected row deselects it. In one-step mode it loads the table's tab,
         * looked up again by table id.
         */
        @Override
        protected void doClick() {
            if (twoStepsProcess) {
                boolean wasSelected = isSelected();
                doClearSelectedRow();
                setSelected(!wasSelected);
                doSelectTable(table, !wasSelected);
            }else{
                if(!opentab.OpentabId.isNull()){
                    tpbOpentab.doLoadTab(OpentabManager.getOpentabByTableId(table.TableId.getString()),true);
                }
            }
        }

        /**
         * Called after a save with the active table and after a failed save with the pre-edit
         * copy, so that the labels redraw.
         */
        public void setTable(DOOpentabTable table) {
            this.table = table;
            refreshDetails();
        }

        public DOOpentabTable getTable() {
            return table;
        }

        public DOOpentabRef getOpentab() {
            return opentab;
        }

        /**
         * Used on a failed save to put this row's tab values back into the details fields.
         */
        private void restoreToolbarDetails() {
            toolbar.restoreToolbarDetails(opentab);
        }

        /**
         * Labels are filled only when the table has a tab. Seats reads party over capacity: party
         * 3 with quantity 6 gives "3 / 6", and a party that is null or 0 gives a placeholder
         * character followed by " / 6".
         */
        private void refreshDetails() {

            if (opentab != null) {
                String seats = " / " + table.Quantity.getString();
                if (opentab != null && !opentab.PartyNumber.isNull() && opentab.PartyNumber.getInt() != 0) {
                    seats = opentab.PartyNumber.getString() + seats;
                } else {
                    seats = Character.toString('\u2014') + seats;
                }

                lblTableCode.setText(table.TableName.getString());
                lblTableStatus.setText(table.TableStatus.getHtmlLookupDesc(CFG.getLang()));
                lblTabCode.setText(opentab.OpentabCode.getString());
                lblOrderCode.setText(opentab.SaleCode.getString());
                lblNumParty.setText(seats);
                // The amount goes through the main currency formatter, not the raw field string.
                lblAmount.setText(CFG.getMainCurrencyFormatter().format(opentab.TotalAmount));
                lblItems.setText(opentab.ItemCount.getString());
            }
        }

    }
    //</editor-fold>

    public void resetSelection() {
        // Clears the details and the active table first. It then leaves the Done state if it is
        // showing, deselects every row and refreshes the toolbar so that Apply hides.
        doSelectTable(null, false);
        if (toolbar.aDone.isVisible() && toolbar.aDone.isEnabled()) {
            toolbar.slideBack();
        }
        doClearSelectedRow();
        toolbar.doEnableDisable();
    }


    /**
     * Returns the first selected TableRow, or null when none is selected; the header row is
     * skipped by the type check.
     */
    private TableRow getSelectedRow() {
        for (Component comp : pListTableContent.getComponents()) {
            if (comp instanceof TableRow) {
                TableRow row = (TableRow) comp;
                if (row.isSelected()) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new empty DOOpentabTable, not null, when no row is selected.
     */
    private DOOpentabTable getSelectedTable() {
        DOOpentabTable result = new DOOpentabTable();
        for (Component comp : pListTableContent.getComponents()) {
            if (comp instanceof TableRow) {
                TableRow row = (TableRow) comp;
                if (row.isSelected()) {
                    return row.getTable();
                }
            }
        }
        return result;
    }
    
    /**
     * Returns null when no row is selected.
     */
    private DOOpentabRef getSelectedOpentab() {
        for (Component comp : pListTableContent.getComponents()) {
            if (comp instanceof TableRow) {
                TableRow row = (TableRow) comp;
                if (row.isSelected()) {
                    return row.getOpentab();
                }
            }
        }
        return null;
    }

    /**
     * The active table is stored on the owning TPB_Opentab, and getActiveTable reads it back from
     * there.
     */
    private void doRowSelected(DOOpentabTable table) {
        tpbOpentab.setActiveTable(table);
    }

    /**
     * Deselects every row, then clears the active table.
     */
    private void doClearSelectedRow() {
        for (Component comp : pListTableContent.getComponents()) {
            if (comp instanceof TableRow) {
                TableRow row = (TableRow) comp;
                row.setSelected(false);
            }
        }
        doRowSelected(null);
    }

    /**
     * Leaves the Done state first if it is showing, hides the filter while a table is selected and
     * updates the active table. Editable fields are built only when a table is selected and has a
     * tab; otherwise an empty DOPref is set, which empties the editor. Field IDs must stay in step
     * with restoreToolbarDetails and doPrefConfirmed.
     */
    private void doSelectTable(DOOpentabTable table, boolean selected) {
        if (toolbar.aDone.isVisible() && toolbar.aDone.isEnabled()) {
            toolbar.slideBack();
        }
        toolbar.pFilter.setVisible(!selected);
        doRowSelected(selected ? table : null);
        // When deselecting, an empty ref stands in, so the check below needs no null test for that
        // path.
        DOOpentabRef opentab = (selected ? OpentabManager.getOpentabByTableId(table.TableId.getString())
                : new DOOpentabRef());
        DOPref pref = new DOPref();
        if (selected && !opentab.OpentabId.isNull()) {
            DOPref.DOField prefField;
            prefField = (DOPref.DOField) pref.Fields.add();
            prefField.ID.setString("title");
            prefField.Title.setString(CFG.getLang().Common.Details.getText().toUpperCase());
            prefField.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);
            prefField = (DOPref.DOField) pref.Fields.add();
            prefField.ID.setString("tableId");
            prefField.Title.setString(CFG.getLang().Common.Table.getText());
            prefField.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
            prefField.DisplayValue.setString(table.TableName.getString());
            prefField.StoredValue.setString(table.TableId.getString());
            prefField = (DOPref.DOField) pref.Fields.add();
            prefField.ID.setString("waiterId");
            prefField.Title.setString(CFG.getLang().OpenTab.Waiter.getText());
            prefField.Type.setInt(JvPrefEditorBase.TYPE_LIST_PICK);
            prefField.DisplayValue.setString(opentab.WaiterName.getString());
            prefField.StoredValue.setString(opentab.WaiterId.getString());
            // Waiter choices take the account id as the item id and the display name as the
            // caption.
            for (DOAccountRef waiter : OpentabManager.getWaiterList()) {
                DOPref.DOField.DOListItem item = (DOPref.DOField.DOListItem) prefField.Items.add();
                item.ItemID.assign(waiter.AccountId);
                item.ItemCaption.assign(waiter.DisplayName);
            }
            prefField = (DOPref.DOField) pref.Fields.add();
            prefField.ID.setString("party");
            prefField.Title.setString(CFG.getLang().OpenTab.NumberInParty.getText());
            prefField.Type.setInt(JvPrefEditorBase.TYPE_LIST_PICK);
            // A party number of 0 or less leaves the field blank rather than showing 0.
            if (opentab.PartyNumber.getInt() > 0) {
                prefField.DisplayValue.setString(opentab.PartyNumber.getString());
                prefField.StoredValue.setString(opentab.PartyNumber.getString());
            }
            // Offers 1 through the owner's maximum party size; a maximum of 8 gives the items "1"
            // to "8", each with the same id and caption.
            for (int i = 1; i <= tpbOpentab.getMAX_PARTY_NUM(); i++) {
                DOPref.DOField.DOListItem item = (DOPref.DOField.DOListItem) prefField.Items.add();
                item.ItemID.setString(Integer.toString(i));
                item.ItemCaption.setString(Integer.toString(i));
            }
            prefField = (DOPref.DOField) pref.Fields.add();
            prefField.ID.setString("owner");
            prefField.Title.setString(CFG.getLang().Lookup.SaleAccountType.Owner.getText());
            prefField.Type.setInt(JvPrefEditorBase.TYPE_TEXT);
            prefField.DisplayValue.setString(opentab.Owner.getString());
            prefField.StoredValue.setString(opentab.Owner.getString());
            prefField = (DOPref.DOField) pref.Fields.add();
            prefField.ID.setString("note");
            prefField.Title.setString(CFG.getLang().Common.Note.getText());
            prefField.Type.setInt(JvPrefEditorBase.TYPE_TEXT);
            prefField.DisplayValue.setString(opentab.OpentabDesc.getString());
            prefField.StoredValue.setString(opentab.OpentabDesc.getString());
        }

        // Replaces the editor's fields with the new document, then refreshes the tools.
        toolbar.setDocument(pref);
        toolbar.refreshTools();
    }

    /**
     * Copies the selected tab as the baseline and fetches the tab again by table id. It then
     * overwrites the waiter, party, owner and note with the editor values. The save runs only when
     * isOpentabChanged reports a difference, and a copy of the table is passed along for rollback.
     */
    public void doPrefConfirmed() {
        // Get all new values
        DOOpentabTable table = getSelectedTable();
        DOOpentabRef originalOpentab = new DOOpentabRef();
        originalOpentab.assign(getSelectedOpentab());
        DOOpentabRef opentab = OpentabManager.getOpentabByTableId(table.TableId.getString());
        if (table != null && !originalOpentab.OpentabId.isNull()) {
            DOOpentabTable originalTable = new DOOpentabTable();
            originalTable.assign(table);
            opentab.WaiterId.assign(toolbar.getField("waiterId").StoredValue);
            opentab.WaiterName.assign(toolbar.getField("waiterId").DisplayValue);
            // The party is parsed with a default of 0, so a blank field stores 0.
            opentab.PartyNumber.setInt(JvString.strToIntDef(toolbar.getField("party").StoredValue.getString(), 0));
            opentab.Owner.assign(toolbar.getField("owner").DisplayValue);
            opentab.OpentabDesc.assign(toolbar.getField("note").DisplayValue);
            if(tpbOpentab.isOpentabChanged(originalOpentab, opentab))
                saveOpentab(originalTable, opentab);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="* ACTIONS *">
    public void renderTableList(final List<DOOpentabTable> list, final DOOpentabTable activeTable) {
        // Clears the counts, frees every row and adds the header first. Out-of-order tables are
        // skipped entirely, so they are neither shown nor counted. For example, 5 tables with 1
        // out of order, 2 available and 2 in use give 4 rows, and labels built with 2 and 2.
        Runnable rRenderTableList = () -> {
            availableQty = 0;
            inUseQty = 0;
            pListTableContent.removeAndFreeAll();
            pListTableContent.add(new TableRowHeader(pListTableContent));
            for (DOOpentabTable item : list) {
                if(item.TableStatus.isLookup(LkSNTableStatus.OutOfOrder))
                    continue;
                
                pListTableContent.add(new TableRow(pListTableContent, item));
                if (item.TableStatus.isLookup(LkSNTableStatus.Available)) {
                    ++availableQty;
                }
                if (item.TableStatus.isLookup(LkSNTableStatus.InUse)) {
                    ++inUseQty;
                }
            }
            // Applies the current filter and reselects activeTable if its row stays visible.
            filterTableList(activeTable);
            pListTableContent.forceRepaint();
            toolbar.ilFilters.setValues(new String[]{
                CFG.getLang().OpenTab.FilterAvailable.getText(new String[]{Integer.toString(availableQty)}),
                CFG.getLang().OpenTab.FilterInUse.getText(new String[]{Integer.toString(inUseQty)})
            });
        };
        JvThreadUtils.eventQueueInvokeLater(rRenderTableList);
    }

    /**
     * Deselects every row first. With a non-empty filter, a row is hidden when it matches none of
     * the chosen statuses: filters {0} shows only available tables, {0,1} shows available and
     * in-use tables and hides any other status, and {} shows all. The active table's row is
     * reselected and its details rebuilt only if the row is visible.
     */
    private void filterTableList(DOOpentabTable activeTable) {
        Runnable rFilterTableList = () -> {
            boolean found = false;
            for (Component comp : pListTableContent.getComponents()) {
                if (comp instanceof TableRow) {
                    TableRow row = (TableRow) comp;
                    DOOpentabTable table = row.getTable();
                    row.setSelected(false);

                    if (filters.length != 0
                            && (!JvArray.contains(0, filters) || !table.TableStatus.isLookup(LkSNTableStatus.Available))
                            && (!JvArray.contains(1, filters) || !table.TableStatus.isLookup(LkSNTableStatus.InUse))) {
                        row.setVisible(false);
                    } else {
                        row.setVisible(true);
                        if (activeTable != null && table.TableId.isSameString(activeTable.TableId)) {
                            row.setSelected(true);
                            doSelectTable(activeTable, true);
                            found = true;
                        }
                    }
                }
            }
            // No visible row matched the active table, so the details and the active table are
            // both cleared.
            if (!found) {
                doSelectTable(null, false);
                tpbOpentab.setActiveTable(null);
            }
        };
        JvThreadUtils.eventQueueInvokeLater(rFilterTableList);
    }

    /**
     * On a worker thread, the tab list is refreshed before the table list because each TableRow
     * looks up its tab by table id. force goes to both calls, and the loading flag is reset in
     * finally.
     */
    public void tableSearch(final boolean force, final DOOpentabTable activeTable) {
        JvThreadUtils.run(new Thread() {
            @Override
            public void run() {
                tpbOpentab.setLoading(true);
                try {
                    OpentabManager.getOpentabList(force);
                    renderTableList(OpentabManager.getTableList(force), activeTable);
                } finally {
                    tpbOpentab.setLoading(false);
                }
            }
        });
    }


    /**
     * Does nothing when no row is selected. The saving message is hidden in finally whether or not
     * the save succeeds. On success the row redraws with the active table; on failure the row goes
     * back to originalTable, the fields to the row's tab values, and the error is rethrown.
     */
    private void saveOpentab(final DOOpentabTable originalTable, final DOOpentabRef opentab) {
        // The row and its table are captured on the calling thread before the save starts, so a
        // later selection change does not redirect the refresh or the rollback.
        final TableRow row = getSelectedRow();
        final DOOpentabTable table = getActiveTable();
        JvThreadUtils.run(new Thread() {
            @Override
            public void run() {
                if (row != null) {
                    try {
                        FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.Saving.getText());
                        try {
                            OpentabManager.saveOpentab(opentab);
                            JvThreadUtils.eventQueueInvokeLater(() -> row.setTable(table));
                        } finally {
                            FrmMain.getInstance().hideMessagePanel();
                        }
                    } catch (Throwable t) {
                        JvThreadUtils.eventQueueInvokeLater(() -> {
                            row.setTable(originalTable);
                            row.restoreToolbarDetails();
                        });
                        // Rethrown after the rollback is queued, so the failure still leaves the
                        // worker thread.
                        JvUtils.rethrow(t);
                    }
                }
            }
        });
    }
    //</editor-fold>
}
