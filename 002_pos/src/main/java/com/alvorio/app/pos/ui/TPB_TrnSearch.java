/*
 * Searches transactions through the web-service layer and shows the results in a paged table laid
 * out from XML table and filter definitions. On initialization the toolbar's location,
 * operation-area and workstation fields are pre-filled from the current workstation. These fields
 * are visible only while the wks-filter field stores "true". doInitSearchRequest builds one
 * request from the toolbar fields, and doPerformeSearch reuses it for each page. Clicking a row
 * either opens the transaction detail or returns the row to a waiting caller.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.JvFieldNode;
import com.alvorio.cl.document.JvNode;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Transaction;
import com.alvorio.ticket.dataobject.DOTransactionRef;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.border.EmptyBorder;

public class TPB_TrnSearch  extends  TPB_SearchBase<DOTransactionRef> {
    /**
     * The listener may be null; in that case the search runs standalone and clicking a row opens
     * the transaction detail instead of returning it.
     */
    private final transient ISearchListener<DOTransactionRef> listener;
    /**
     * Stays null until doInitSearchRequest runs, so doPerformeSearch must not be called before it.
     */
    private DOCmd_Transaction searchRequest = null;

    public TPB_TrnSearch(IvHR owner, ISearchListener<DOTransactionRef> listener) {
        super(owner, "TransactionTable.xml", "TransactionFilter.xml");
        this.listener = listener;
        setTitle(CFG.getLang().Sale.TransactionSearch.getText());
    }
    
    @Override
    protected void doInitialize() {
        super.doInitialize();
        getToolbar().setFocusOnField("transaction");
        
        //wks-filter
        getToolbar().getField("location").DisplayValue.setString(CFG.getCurrWorkstation().LocationCodeExt.isNull(CFG.getCurrWorkstation().LocationCode.getString()));
        // The operation area, like the location above, reads the workstation's external code and
        // passes the internal code to isNull. The workstation field is filled from the plain
        // workstation code.
        getToolbar().getField("oparea").DisplayValue.setString(CFG.getCurrWorkstation().OpAreaCodeExt.isNull(CFG.getCurrWorkstation().OpAreaCode.getString()));
        getToolbar().getField("workstation").DisplayValue.setString(CFG.getCurrWorkstation().WorkstationCode.getString());
        // Each change to the stored wks-filter value shows or hides the three workstation fields.
        getToolbar().getField("wks-filter").StoredValue.addDataChangeListener(new JvDataChangeAdapter(this){
            @Override
            public void dataChanged(Object sender, JvNode field) {
                refreshWksFilterVisibility();
            }
        });
        // Called once here so the initial visibility matches the stored filter value before the
        // user changes anything.
        refreshWksFilterVisibility();
    }    

    @Override
    protected void itemClicked(DOTransactionRef trn) {
        if (listener==null){
            // Standalone mode: the detail body slides in from right to left.
            getTaskPad().setActiveBody(new TPB_TrnDetail(null, trn.TransactionId.getString()), JvSlidablePanel.AnimationEffect.R2L, true);
        } else {
            // Navigates back first, so the listener receives the transaction once this search body
            // has been left.
            getTaskPad().navigateBack();
            listener.done(trn);
        }
    }
    
    private boolean isWksFilterActive(){
        // Only the exact stored string "true" counts as active; any other value, including empty,
        // hides and ignores the workstation fields.
        return getToolbar().getField("wks-filter").StoredValue.isSameString("true");
    }
    
    private void refreshWksFilterVisibility(){
        getToolbar().getField("location").Visible.setBoolean(isWksFilterActive());
        getToolbar().getField("oparea").Visible.setBoolean(isWksFilterActive());
        getToolbar().getField("workstation").Visible.setBoolean(isWksFilterActive());
    }

    @Override
    protected String getCellCustomValue(DOTransactionRef trn, String fieldName, String defaultValue) {
        // Starts from the base class value. For lookup fields it then substitutes the description
        // in the current language; every other field keeps the base value.
        defaultValue=super.getCellCustomValue(trn, fieldName, defaultValue);
        JvFieldNode field = trn.findChildField(fieldName);
        if (field!=null){
            if (field instanceof FtLookup){
                defaultValue = ((FtLookup) field).getLookupDesc(CFG.getLang());
            }
        }
        return defaultValue;
    }

    @Override
    public Component getCellCustomComponent(DOTransactionRef trn, String fieldName) {
        Component result = super.getCellCustomComponent(trn, fieldName);
        // The "$flags" column gets the icon panel, and every other column keeps the base
        // component.
        if (JvString.isSameText(fieldName, "$flags")){
            result = getFlagsPanel(trn);
        }
        return result;
    }

    private JvLabel getFlagIcon(FtBoolean flag, String iconName, int iconSize, String hint){
        JvLabel lbl = new JvLabel(this);
        lbl.setBorder(new EmptyBorder(1,1,1,1));
        // A label is always returned, so each flag keeps its own slot in the panel. An unset flag
        // leaves a blank label with a 1-pixel border, so if Approved is false and Paid is true,
        // the first slot stays empty.
        if (flag.getBoolean()){
            lbl.setIcon(JvImageCache.getIcon(iconName, iconSize));
            lbl.setToolTipText(hint);
        }
        return lbl;            
    }

    private JvComponent getFlagsPanel(DOTransactionRef trn){
        // Integer division, so an item height of 50 gives icons of size 16.
        int iconSize = VgsDef.FlatListItem.ItemHeight / 3;
        JvComponent panel = new JvComponent(this);
        // Right-aligned with no gaps. The icons appear in the order approved, paid, printed,
        // validated.
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        panel.add(getFlagIcon(trn.Approved, "font-awesome-\uf2b5", iconSize, CFG.getLang().Reservation.Flag_Approved.getText()));
        panel.add(getFlagIcon(trn.Paid, "font-awesome-\uf0d6", iconSize, CFG.getLang().Reservation.Flag_Paid.getText()));
        panel.add(getFlagIcon(trn.Printed, "font-awesome-\uf02f", iconSize, CFG.getLang().Reservation.Flag_Printed.getText()));
        panel.add(getFlagIcon(trn.Validated, "brdgly-resflag-val.png", iconSize, CFG.getLang().Reservation.Flag_Validated.getText()));
        return panel;            
    }

    @Override
    protected void doInitSearchRequest() {
        searchRequest = new DOCmd_Transaction();
        searchRequest.Request.Command.setString("Search");
        // The transaction code and media code are always sent. The location, area and workstation
        // are added only when the workstation filter is active; otherwise they stay unset in the
        // request.
        searchRequest.Request.Search.Code.setString(getToolbar().getField("transaction").DisplayValue.getNullString());
        searchRequest.Request.Search.MediaCode.setString(getToolbar().getField("media-search").DisplayValue.getNullString());
        if (isWksFilterActive()){
            searchRequest.Request.Search.LocationCode.setString(getToolbar().getField("location").DisplayValue.getNullString());
            searchRequest.Request.Search.OpAreaCode.setString(getToolbar().getField("oparea").DisplayValue.getNullString());
            searchRequest.Request.Search.WorkstationCode.setString(getToolbar().getField("workstation").DisplayValue.getNullString());
        }
    }

    @Override
    protected SearchBridgeBean<DOTransactionRef> doPerformeSearch(int pagePos, int recordPerPage) {
        // Paging values are overwritten on the shared request each call, so one request serves
        // every page.
        searchRequest.Request.Search.PagePos.setInt(pagePos);
        searchRequest.Request.Search.RecordPerPage.setInt(recordPerPage);

        DOCmd_Transaction ans = WsBO.transaction(searchRequest);
        SearchBridgeBean<DOTransactionRef> result = new SearchBridgeBean<>();
        result.items = ans.Answer.Search.TransactionList.getItems();
        // recordCount is the total the service reports, not just the size of this page, so the
        // caller can page through the results.
        result.recordCount = ans.Answer.Search.RecordCount.getInt();
        return result;
    }

}
