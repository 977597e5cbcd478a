/*
 * Shows the open tabs as a list of rows with a header, a seated/not-seated filter and a toolbar
 * that acts on the selected tab and edits its details. Activating the tab starts a background
 * fetch of tables and open tabs. The list is then rebuilt on the event thread, filtered, and the
 * active tab is reselected. In two-step mode, clicking a row selects it and fills the toolbar's
 * preference editor with that tab's table, waiter, party, owner and note. Confirming the editor
 * writes those values back into the row's tab object and saves it on a worker thread only when
 * something changed. Without two-step mode, a click loads the tab directly.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.library.OpentabManager;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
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
import java.util.List;

import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class OpentabTabSale extends TaskPadTabContent {
    /**
     * Holds the header row followed by one OpenTabRow per open tab; every selection and filter
     * loop walks these children and skips the header by type.
     */
    private final JvComponent pOpentabListContent = new JvComponent(this);
    private final JvTouchScrollPane pOpentabList = new JvTouchScrollPane(this, pOpentabListContent);

    /**
     * When true, a click toggles a row's selection and opens its details in the toolbar; when
     * false, a click loads the tab at once and the toolbar gets confirm/cancel buttons.
     */
    private final boolean twoStepsProcess;
    private final TPB_Opentab tpbOpentab;

    public final Toolbar toolbar;
    /**
     * Counts of listed tabs with and without a table, recomputed on each render and shown in the
     * filter captions.
     */
    private int seatedQty = 0;
    private int notSeatedQty = 0;
    /**
     * Indexes of the checked filter options (0 = seated, 1 = not seated); an empty array shows
     * every row.
     */
    private int[] filters = new int[0];

    public OpentabTabSale(TPB_Opentab opentabBase, boolean twoStepsProcess) {
        super(opentabBase);
        tpbOpentab = opentabBase;
        this.twoStepsProcess = twoStepsProcess;

        toolbar = new Toolbar(this, twoStepsProcess, new DOPref());

        setIconName("font-awesome-\uf0ca");
        setTitle(CFG.getLang().OpenTab.OpenTabs.getText());
        setLayout(new BorderLayout());
        setToolbar(toolbar);
        add(pOpentabList, BorderLayout.CENTER);
        pOpentabListContent.setLayout(new JvBlockLayout());
    }

    @Override
    protected void doActivate(boolean force) {
        super.doActivate(force);
        // The current active tab is passed so the rebuilt list can reselect it; force is handed on
        // to the data fetch.
        opentabSearch(force, tpbOpentab.getActiveOpentab());
    }

    @Override
    protected void doDeactivate() {
        super.doDeactivate();
        // Leaving the tab clears the selection, the active tab and the details editor.
        resetSelection();
    }

    public int[] getFilters() {
        return filters;
    }

    public void setFilters(int[] filters) {
        // Only stores the indexes; the caller must run filterOpentabList for rows to change
        // visibility, as the radio listener does.
        this.filters = filters;
    }

    /**
     * Preference-style toolbar that shows the function panels and filter when nothing is being
     * edited, and the selected tab's detail fields as its document when a row is selected.
     */
    public class Toolbar extends TPB_Pref {
        private final transient InlineRadioListener listner = new InlineRadioListener();

        public final JvComponent pBody = new JvComponent(this);
        public final JvComponent pFilter = new JvComponent(this);

        private final JvRoundPanel pRound = new JvRoundPanel(this, pBody);
        private final JvRoundPanel pRoundFilter = new JvRoundPanel(this, pFilter);

        /**
         * Captions start with a count of 0 and are replaced with real counts once
         * renderOpentabList runs.
         */
        public final JvInlineRadioPanel ilFilters = new JvInlineRadioPanel(this, new String[]{
                CFG.getLang().OpenTab.FilterSeated.getText(new String[]{"0"}), CFG.getLang().OpenTab.FilterNotSeated.getText(new String[]{"0"})
        }, true, listner);

        public Toolbar(IvHR owner, boolean twoStepsProcess, DOPref pref) {
            super(owner, pref, true);

            aApply.setIconName("font-awesome-\uf053");
            if (!twoStepsProcess) {
                // Confirm and cancel are only offered in one-step mode, where there is no separate
                // apply step.
                addTool(new JvAppleBtn(this, tpbOpentab.aConfirm), 2, 2, 1);
                addTool(new JvAppleBtn(this, tpbOpentab.aCancel), 2, 2, 1);
            }

            this.getCustomPane().setLayout(new JvBlockLayout());
            this.getCustomPane().add(pRound);
            pBody.setLayout(new JvBlockLayout());
            pBody.add(new JvFunctionPanel(this, tpbOpentab.aNew, tpbOpentab.aNew.getIconName(), CFG.getLang().Common.New.getText(), CFG.getLang().OpenTab.OpentabNewActionHint.getText()));
            pBody.add(new JvFunctionPanel(this, tpbOpentab.aLoad, tpbOpentab.aLoad.getIconName(), CFG.getLang().Common.ShopCart.getText(), CFG.getLang().OpenTab.OpentabShopcartActionHint.getText()));
            pBody.add(new JvFunctionPanel(this, tpbOpentab.aPay, tpbOpentab.aPay.getIconName(), CFG.getLang().Common.Checkout.getText(), CFG.getLang().OpenTab.OpentabCheckoutActionHint.getText()));
            pBody.add(new JvFunctionPanel(this, tpbOpentab.aRemove, tpbOpentab.aRemove.getIconName(), CFG.getLang().Common.Delete.getText(), CFG.getLang().OpenTab.OpentabDeleteActionHint.getText()));
            pBody.add(new JvFunctionPanel(this, tpbOpentab.aPrint, tpbOpentab.aPrint.getIconName(), CFG.getLang().DocTemplate.Receipt.getText(), CFG.getLang().Sale.OrderReceiptActionHint.getText()));

            this.getCustomPane().setLayout(new JvBlockLayout());
            this.getCustomPane().add(pRoundFilter);
            pFilter.setLayout(new JvBlockLayout());
            pFilter.add(ilFilters);

            // Sets the initial visibility of apply/reset before any tab is active.
            doEnableDisable();
        }

        @Override
        protected void fireApply() {
            // Apply here means going back: it drops the selection rather than saving.
            resetSelection();
        }

        @Override
        protected void fireRefreshTools() {
            super.fireRefreshTools();
            doEnableDisable();
        }

        @Override
        protected void fireDone(JvPrefEditorBase pref) {
            super.fireDone(pref);
            // Closing the field editor pushes the edited values into the selected tab and saves
            // them if they differ.
            doPrefConfirmed();
        }

        @Override
        protected void doEnableDisable() {
            super.doEnableDisable();
            // Apply is shown only in two-step mode, while no field editor is open (aDone hidden)
            // and a tab is active.
            aApply.setVisible(twoStepsProcess && !aDone.isVisible() && tpbOpentab.getActiveOpentab() != null);
            aReset.setVisible(false);
        }

        private class InlineRadioListener implements IvInlineRadioListener {
            @Override
            public void changed(int[] selIndexes) {
                // The new indexes are stored first because filterOpentabList reads the filters
                // field, not its argument.
                setFilters(selIndexes);
                tpbOpentab.setLoading(true);
                try {
                    // Passing the active tab keeps it selected if it is still visible after the
                    // filter change; otherwise filtering clears it.
                    filterOpentabList(tpbOpentab.getActiveOpentab());
                } finally {
                    tpbOpentab.setLoading(false);
                }
            }
        }

        /**
         * Puts a tab's saved values back into the editor fields, used after a failed save so the
         * toolbar matches the restored row.
         */
        public void restoreToolbarDetails(DOOpentabRef opentab) {
            getField("tableId").StoredValue.assign(opentab.TableId);
            getField("tableId").DisplayValue.assign(opentab.TableName);
            getField("waiterId").StoredValue.assign(opentab.WaiterId);
            getField("waiterId").DisplayValue.assign(opentab.WaiterName);
            // A party of 0 or less is shown as an empty field rather than "0", matching how
            // doSelectOpentab fills it.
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

    /**
     * Column-title row laid out on the same 20×2 grid and column spans as OpenTabRow so titles
     * line up with values; it leaves column 0, where rows show their icon, empty.
     */
    private class OpenTabRowHeader extends TaskPadListItem {
        private final JvLabel lblTabCode, lblTabDateTime, lblTableCode, lblOrderCode, lblNumParty, lblAmount, lblItems;

        public OpenTabRowHeader(IvHR owner) {
            super(owner);

            setBackground(JvColor.fromHex("dbdde4"));
            int m = VgsDef.BoardBtn.ButtonMargin * 2;
            Border brdInner = new EmptyBorder(m, m, m, m);
            Border brdOuter = new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor);
            setBorder(new CompoundBorder(brdOuter, brdInner));
            // The header must not react to presses like a data row.
            setSelectOnMouseDown(false);

            lblTabCode = createLBL(CFG.getLang().Common.Code.getText(), true);
            lblTabDateTime = createLBL(CFG.getLang().Common.CreationDate.getText(), false);
            lblTabDateTime.setBold(true);
            lblTableCode = createLBL(CFG.getLang().Common.Table.getText(), true);
            lblOrderCode = createLBL(CFG.getLang().Common.Sale.getText(), false);
            lblOrderCode.setBold(true);
            lblNumParty = createLBL(CFG.getLang().OpenTab.PartySeats.getText(), true, 0, 1);
            lblAmount = createLBL(CFG.getLang().Common.Amount.getText(), true, 4, 3);
            lblItems = createLBL(CFG.getLang().Common.Items.getText(), false, 4, 1);
            lblItems.setBold(true);

            setLayout(new JvGridLayout(20, 2));
            add(JvGridLayout.encode(1, 0, 7, 1), lblTabCode);
            add(JvGridLayout.encode(1, 1, 7, 1), lblTabDateTime);
            add(JvGridLayout.encode(8, 0, 6, 1), lblTableCode);
            add(JvGridLayout.encode(8, 1, 6, 1), lblOrderCode);
            // Party/seats spans both grid rows, as in the data row.
            add(JvGridLayout.encode(14, 0, 3, 2), lblNumParty);
            add(JvGridLayout.encode(17, 0, 3, 1), lblAmount);
            add(JvGridLayout.encode(17, 1, 3, 1), lblItems);
        }
    }

    /**
     * One list row bound to a single tab object; doPrefConfirmed edits that object in place, so
     * the row and the editor share it.
     */
    private class OpenTabRow extends TaskPadListItem {

        private final JvLabel lblIcon = new JvLabel(this);
        private final JvLabel lblTabCode, lblTabDateTime, lblTableCode, lblOrderCode, lblNumParty, lblAmount, lblItems;
        private DOOpentabRef opentab;

        public OpenTabRow(IvHR owner, DOOpentabRef opentab) {
            super(owner);

            this.opentab = opentab;
            // Select-on-press is used only in one-step mode; in two-step mode selection is toggled
            // in doClick.
            setSelectOnMouseDown(!twoStepsProcess);

            lblIcon.setIcon(JvImageCache.getIcon("order.png", VgsDef.FlatListItem.IconSize));
            lblTabCode = createLBL("", true);
            lblTabDateTime = createLBL("", false);
            lblTableCode = createLBL("", true);
            lblOrderCode = createLBL("", false);
            lblNumParty = createLBL("", true, 0, 0);
            lblAmount = createLBL("", true, 4, 3);
            lblItems = createLBL("", false, 4, 1);

            setLayout(new JvGridLayout(20, 2));
            add(JvGridLayout.encode(0, 0, 1, 2), lblIcon);
            add(JvGridLayout.encode(1, 0, 7, 1), lblTabCode);
            add(JvGridLayout.encode(1, 1, 7, 1), lblTabDateTime);
            add(JvGridLayout.encode(8, 0, 6, 1), lblTableCode);
            add(JvGridLayout.encode(8, 1, 6, 1), lblOrderCode);
            add(JvGridLayout.encode(14, 0, 3, 2), lblNumParty);
            add(JvGridLayout.encode(17, 0, 3, 1), lblAmount);
            add(JvGridLayout.encode(17, 1, 3, 1), lblItems);
            // Fills the labels at construction, so the tab passed in must not be null.
            refreshDetails();
        }

        @Override
        protected void doClick() {
            if (twoStepsProcess) {
                // Read before clearing, because doClearSelectedRow deselects this row too.
                boolean wasSelected = isSelected();
                // At most one row stays selected: clicking a selected row deselects it, and
                // clicking another moves the selection there.
                doClearSelectedRow();
                setSelected(!wasSelected);
                doSelectOpentab(opentab, !wasSelected);
            } else {
                // One-step mode skips selection and hands the tab straight to the base for
                // loading.
                tpbOpentab.doLoadTab(opentab, true);
            }
        }

        public void setOpentab(DOOpentabRef opentab) {
            this.opentab = opentab;
            // Labels are redrawn from the new object, used after a save succeeds or to restore the
            // pre-edit copy.
            refreshDetails();
        }

        public DOOpentabRef getOpentab() {
            return opentab;
        }

        public void restoreToolbarDetails() {
            toolbar.restoreToolbarDetails(opentab);
        }

        private void refreshDetails() {
            String saleDateTime = "";
            if (!opentab.SaleDateTime.isNull()) {
                // A tab with no sale date shows an empty date cell.
                saleDateTime = opentab.SaleDateTime.getDate2().format(VgsDef.ShortDateTimeFormat);
            }

            // Builds "party / seats", where seats is the quantity of the tab's table; e.g. party 3
            // at a 4-seat table gives "3 / 4", and a tab with no table and no party gives "— / —".
            String numParty = " / ";
            if (opentab.TableId.isNull()) {
                numParty += '\u2014';
            } else {
                // Looks up the table from the manager's cached list, which opentabSearch refreshes
                // before rendering rows.
                numParty += OpentabManager.getTableByTableId(opentab.TableId.getString()).Quantity.getInt();
            }
            // A null or zero party count shows a dash instead of 0.
            if (opentab.PartyNumber.isNull() || opentab.PartyNumber.getInt() == 0) {
                numParty = "\u2014" + numParty;
            } else {
                numParty = opentab.PartyNumber.getInt() + numParty;
            }

            lblTabCode.setText(opentab.OpentabCode.getString());
            lblTabDateTime.setText(saleDateTime);
            lblTableCode.setText(opentab.TableName.getString());
            lblOrderCode.setText(opentab.SaleCode.getString());
            lblNumParty.setText(numParty);
            lblAmount.setText(CFG.getMainCurrencyFormatter().format(opentab.TotalAmount));
            lblItems.setText(opentab.ItemCount.getString());
        }
    }

    /**
     * Clears everything tied to a selection: active tab, editor document, open field editor and
     * row highlights, then recomputes which tools are visible.
     */
    public void resetSelection() {
        doSelectOpentab(null, false);
        // An open field editor is slid back so the toolbar returns to its function panels.
        if (toolbar.aDone.isVisible() && toolbar.aDone.isEnabled()) {
            toolbar.slideBack();
        }
        doClearSelectedRow();
        toolbar.doEnableDisable();
    }

    /**
     * Returns the first selected row or null; doClick keeps at most one selected.
     */
    private OpenTabRow getSelectedRow() {
        for (Component comp : pOpentabListContent.getComponents()) {
            if (comp instanceof OpenTabRow) {
                OpenTabRow row = (OpenTabRow) comp;
                if (row.isSelected()) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Same search as getSelectedRow but returns the row's tab object itself, so changes to it also
     * change the row.
     */
    private DOOpentabRef getSelectedOpentab() {
        for (Component comp : pOpentabListContent.getComponents()) {
            if (comp instanceof OpenTabRow) {
                OpenTabRow row = (OpenTabRow) comp;
                if (row.isSelected()) {
                    return row.getOpentab();
                }
            }
        }
        return null;
    }

    private void doRowSelected(DOOpentabRef opentab) {
        // The base's active tab is what doActivate, the toolbar's apply visibility and the radio
        // listener read back.
        tpbOpentab.setActiveOpentab(opentab);
    }

    private void doClearSelectedRow() {
        for (Component comp : pOpentabListContent.getComponents()) {
            if (comp instanceof OpenTabRow) {
                OpenTabRow row = (OpenTabRow) comp;
                row.setSelected(false);
            }
        }
    }

    /**
     * Single point that syncs the base's active tab, the filter panel and the toolbar document
     * with a selection or its absence; with selected false, opentab is ignored and may be null.
     */
    private void doSelectOpentab(DOOpentabRef opentab, boolean selected) {
        if (toolbar.aDone.isVisible() && toolbar.aDone.isEnabled()) {
            toolbar.slideBack();
        }

        // The filter is hidden while a tab's details are shown in its place.
        toolbar.pFilter.setVisible(!selected);
        doRowSelected(selected ? opentab : null);
        // A fresh document is always set, so deselecting leaves the toolbar with no detail fields.
        DOPref pref = new DOPref();

        if (selected) {
            DOPref.DOField prefField;
            // DETAILS...
            prefField = (DOPref.DOField) pref.Fields.add();
            prefField.ID.setString("title");
            prefField.Title.setString(CFG.getLang().Common.Details.getText().toUpperCase());
            prefField.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);

            // TABLE ID...
            prefField = (DOPref.DOField) pref.Fields.add();
            // Field IDs here must match the names read by doPrefConfirmed and
            // restoreToolbarDetails.
            prefField.ID.setString("tableId");
            prefField.Title.setString(CFG.getLang().Common.Table.getText());
            prefField.Type.setInt(JvPrefEditorBase.TYPE_LIST_PICK);
            prefField.DisplayValue.setString(opentab.TableName.getString());
            prefField.StoredValue.setString(opentab.TableId.getString());
            for (DOOpentabTable table : OpentabManager.getTableList()) {
                // Only available tables can be picked, plus the tab's current table so its own
                // value stays in the list even when that table is occupied.
                if (table.TableStatus.isLookup(new LookupItem[]{LkSNTableStatus.Available}) || table.TableId.isSameString(opentab.TableId)) {
                    DOPref.DOField.DOListItem item = (DOPref.DOField.DOListItem) prefField.Items.add();
                    item.ItemID.assign(table.TableId);
                    item.ItemCaption.assign(table.TableName);
                }
            }

            // WAITER ID...
            prefField = (DOPref.DOField) pref.Fields.add();
            prefField.ID.setString("waiterId");
            prefField.Title.setString(CFG.getLang().OpenTab.Waiter.getText());
            prefField.Type.setInt(JvPrefEditorBase.TYPE_LIST_PICK);
            prefField.DisplayValue.setString(opentab.WaiterName.getString());
            prefField.StoredValue.setString(opentab.WaiterId.getString());
            for (DOAccountRef waiter : OpentabManager.getWaiterList()) {
                DOPref.DOField.DOListItem item = (DOPref.DOField.DOListItem) prefField.Items.add();
                item.ItemID.assign(waiter.AccountId);
                item.ItemCaption.assign(waiter.DisplayName);
            }

            // PARTY NUMBER...
            prefField = (DOPref.DOField) pref.Fields.add();
            prefField.ID.setString("party");
            prefField.Title.setString(CFG.getLang().OpenTab.NumberInParty.getText());
            prefField.Type.setInt(JvPrefEditorBase.TYPE_LIST_PICK);
            // A party of 0 leaves the pick empty rather than preselecting a value.
            if (opentab.PartyNumber.getInt() > 0) {
                prefField.DisplayValue.setString(opentab.PartyNumber.getString());
                prefField.StoredValue.setString(opentab.PartyNumber.getString());
            }
            // Offers party sizes 1 through the base's maximum; 0 cannot be picked, so an empty
            // pick is the only way to get 0.
            for (int i = 1; i <= tpbOpentab.getMAX_PARTY_NUM(); i++) {
                DOPref.DOField.DOListItem item = (DOPref.DOField.DOListItem) prefField.Items.add();
                item.ItemID.setString(Integer.toString(i));
                item.ItemCaption.setString(Integer.toString(i));
            }

            // OWNER...
            prefField = (DOPref.DOField) pref.Fields.add();
            prefField.ID.setString("owner");
            prefField.Title.setString(CFG.getLang().Lookup.SaleAccountType.Owner.getText());
            prefField.Type.setInt(JvPrefEditorBase.TYPE_TEXT);
            prefField.DisplayValue.setString(opentab.Owner.getString());
            prefField.StoredValue.setString(opentab.Owner.getString());

            // NOTE...
            prefField = (DOPref.DOField) pref.Fields.add();
            prefField.ID.setString("note");
            prefField.Title.setString(CFG.getLang().Common.Note.getText());
            prefField.Type.setInt(JvPrefEditorBase.TYPE_TEXT);
            prefField.DisplayValue.setString(opentab.OpentabDesc.getString());
            prefField.StoredValue.setString(opentab.OpentabDesc.getString());
        }

        toolbar.setDocument(pref);
        // Refreshing tools after setting the document updates the toolbar for the new fields.
        toolbar.refreshTools();
    }

    public void doPrefConfirmed() {
        // Does nothing when no row is selected, e.g. after the selection was reset while the
        // editor was open.
        DOOpentabRef opentab = getSelectedOpentab();
        if (opentab != null) {
            DOOpentabRef originalOpentab = new DOOpentabRef();
            // The copy taken before editing is what a failed save restores and what the change
            // check compares against.
            originalOpentab.assign(opentab);

            // Writes into the row's own tab object, so the list already holds the edited values
            // before the save finishes.
            opentab.TableId.assign(toolbar.getField("tableId").StoredValue);
            opentab.TableName.assign(toolbar.getField("tableId").DisplayValue);
            opentab.WaiterId.assign(toolbar.getField("waiterId").StoredValue);
            opentab.WaiterName.assign(toolbar.getField("waiterId").DisplayValue);
            // An empty or non-numeric party pick becomes 0, which refreshDetails shows as a dash.
            opentab.PartyNumber.setInt(JvString.strToIntDef(toolbar.getField("party").StoredValue.getString(), 0));
            // Owner and note are text fields, so their displayed text is taken as the value.
            opentab.Owner.assign(toolbar.getField("owner").DisplayValue);
            opentab.OpentabDesc.assign(toolbar.getField("note").DisplayValue);

            // Unchanged details cause no save call.
            if (tpbOpentab.isOpentabChanged(originalOpentab, opentab)) {
                saveOpentab(originalOpentab, opentab);
            }
        }
    }

    /**
     * Can be called from any thread; the rebuild is queued on the event thread, so the list
     * changes after this returns.
     */
    public void renderOpentabList(final List<DOOpentabRef> list, final DOOpentabRef activeOpentab) {
        Runnable rRenderOpentabList = () -> {
            seatedQty = 0;
            notSeatedQty = 0;
            // Old rows are removed and freed before rebuilding, so selection state from the
            // previous list is lost and restored only through activeOpentab.
            pOpentabListContent.removeAndFreeAll();
            pOpentabListContent.add(new OpenTabRowHeader(pOpentabListContent));

            for (DOOpentabRef item : list) {
                pOpentabListContent.add(new OpenTabRow(pOpentabListContent, item));
                // A tab counts as seated when it has a table id; e.g. three tabs with one lacking
                // a table give captions with 2 seated and 1 not seated.
                if (item.TableId.isNull()) {
                    notSeatedQty++;
                } else {
                    seatedQty++;
                }
            }

            // Visibility and reselection run before the captions update, using the filters already
            // stored.
            filterOpentabList(activeOpentab);
            toolbar.ilFilters.setValues(new String[]{
                    CFG.getLang().OpenTab.FilterSeated.getText(new String[]{Integer.toString(seatedQty)}),
                    CFG.getLang().OpenTab.FilterNotSeated.getText(new String[]{Integer.toString(notSeatedQty)}),
            });
        };

        JvThreadUtils.eventQueueInvokeLater(rRenderOpentabList);
    }

    /**
     * Runs on the event thread and waits for it, so callers see the final visibility and selection
     * when it returns.
     */
    private void filterOpentabList(DOOpentabRef activeOpentab) {
        Runnable rFilterOpentabList = () -> {
            boolean found = false;
            for (Component comp : pOpentabListContent.getComponents()) {
                if (comp instanceof OpenTabRow) {
                    OpenTabRow row = (OpenTabRow) comp;
                    DOOpentabRef opentab = row.getOpentab();
                    // Every row is deselected first; only the active tab's row is selected again,
                    // and only if it passes the filter.
                    row.setSelected(false);
                    // Filter 0 shows tabs with a table, filter 1 shows tabs without one
                    if (filters.length == 0 || (JvArray.contains(0, filters) && !opentab.TableId.isNull()) || (JvArray.contains(1, filters) && opentab.TableId.isNull())) {
                        row.setVisible(true);
                        if (activeOpentab != null && opentab.OpentabId.isSameString(activeOpentab.OpentabId)) {
                            row.setSelected(true);
                            // Reopens the details editor for the reselected tab so the toolbar
                            // matches the list after a rebuild.
                            doSelectOpentab(opentab, true);
                            found = true;
                        }
                    } else {
                        row.setVisible(false);
                    }
                }
            }
            // When the active tab is hidden or gone, the selection and active tab are cleared, so
            // filtering can drop the current tab.
            if (!found) {
                doSelectOpentab(null, false);
                tpbOpentab.setActiveOpentab(null);
            }
        };

        JvThreadUtils.eventQueueInvokeAndWait(rFilterOpentabList);
    }

    /**
     * Fetches on a worker thread so the UI stays responsive; force is passed to the manager for
     * both lists.
     */
    public void opentabSearch(boolean force, DOOpentabRef activeOpentab) {
        JvThreadUtils.run(new Thread() {
            @Override
            public void run() {
                tpbOpentab.setLoading(true);
                try {
                    // Tables are fetched before tabs so row rendering, which looks up each tab's
                    // table, sees current table data.
                    OpentabManager.getTableList(force);
                    renderOpentabList(OpentabManager.getOpentabList(force), activeOpentab);
                } finally {
                    // The loading flag is cleared once the data calls return; the row rebuild
                    // itself is queued separately on the event thread.
                    tpbOpentab.setLoading(false);
                }
            }
        });
    }

    private void saveOpentab(DOOpentabRef originalOpentab, DOOpentabRef opentab) {
        // The selected row is looked up on the calling thread before the save starts. If no row
        // is selected, nothing is saved.
        final OpenTabRow row = getSelectedRow();
        JvThreadUtils.run(new Thread() {
            @Override
            public void run() {
                if (row != null) {
                    try {
                        // A saving message covers the UI for the duration of the save and is
                        // hidden in the finally block whether the save works or fails.
                        FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.Saving.getText());
                        try {
                            OpentabManager.saveOpentab(opentab);
                            // On success the row is redrawn from the saved object on the event
                            // thread, since Swing components must not be changed from this worker
                            // thread.
                            JvThreadUtils.eventQueueInvokeLater(() -> row.setOpentab(opentab));
                        } finally {
                            FrmMain.getInstance().hideMessagePanel();
                        }
                    } catch (Throwable t) {
                        // The row falls back to the copy taken before editing, and the toolbar
                        // fields are reset from it on the event thread, and the error is rethrown.
                        JvThreadUtils.eventQueueInvokeLater(() -> {
                            row.setOpentab(originalOpentab);
                            row.restoreToolbarDetails();
                        });
                        JvUtils.rethrow(t);
                    }
                }
            }
        });
    }
}
