/*
 * Builds a search panel for reservations (sales) and returns the chosen one to a caller.
 * doInitSearchRequest reads the toolbar filter fields into a fresh DOCmd_SaleSearch kept in
 * searchRequest. doPerformeSearch then adds paging to that request and sends it through
 * WsBO.searchSale, so it must run only after a request has been built. The cell hooks render
 * icons, status text, amounts, performances and flag icons. The account and event filters open
 * their own pickers, and those pickers write their result back into toolbar fields that the next
 * request reads.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.app.pos.library.AccountSearchBean;
import com.alvorio.app.pos.ui.account.TPB_AccountSearch;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvDateUtils;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Event;
import com.alvorio.service.dataobject.DOCmd_SaleSearch;
import com.alvorio.snapp.encode.EncReservation;
import com.alvorio.ticket.dataobject.DOEventRef;
import com.alvorio.ticket.dataobject.DOSaleRef;
import com.alvorio.ticket.library.SaleUtils;
import com.alvorio.ticket.query.QryBO_Sale;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorDateRange;
import com.alvorio.vcl.pref.JvPrefEditorTimeRange;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class TPB_ResSearch extends TPB_SearchBase<DOSaleRef> {

    /**
     * May be null; itemClicked checks it before passing on the chosen sale.
     */
    private final transient ISearchListener<DOSaleRef> listener;
    /**
     * Rebuilt by every doInitSearchRequest call and reused by each later page fetch until the next
     * rebuild.
     */
    private               DOCmd_SaleSearch             searchRequest       = null;

    public TPB_ResSearch(IvHR owner, ISearchListener<DOSaleRef> listener) {
        // The two XML names give the base class its result-table layout and its filter-field
        // layout.
        super(owner, "ReservationTable.xml", "ReservationFilter.xml");
        this.listener = listener;
        setTitle(CFG.getLang().Reservation.ReservationSearch.getText());
    }

    @Override
    protected void doInitialize() {
        super.doInitialize();
        // Puts the cursor in the free-text field and sets the default sort to sale date/time. The
        // stored value is what goes to the server and the display value is the label the user
        // sees.
        getToolbar().setFocusOnField("full-search");
        getToolbar().getField("sort-field").StoredValue.setString(QryBO_Sale.Sel.SaleDateTime.name());
        getToolbar().getField("sort-field").DisplayValue.setString(CFG.getLang().Reservation.ReservationDate.getText());
    }

    @Override
    protected void itemClicked(DOSaleRef sale) {
        // Leaves this panel before notifying the listener, so the caller gets the sale after the
        // search view is gone.
        getTaskPad().navigateBack();
        if (listener != null) {
            listener.done(sale);
        }
    }

    @Override
    protected String getCellCustomValue(DOSaleRef doc, String fieldName, String defaultValue) {
        // The base result is kept and returned only for field names that none of the branches
        // below handle.
        defaultValue = super.getCellCustomValue(doc, fieldName, defaultValue);
        if (JvString.isSameText(fieldName, "$icon")) {
            return "reservation.png";
        } else if (JvString.isSameText(fieldName, "$status")) {
            return SaleUtils.getSaleStatusText(CFG.getLang(), doc.SaleStatus.getLkValue(), doc.Approved.getBoolean(),
                                               doc.Paid.getBoolean(), doc.Completed.getBoolean());
        } else if (JvString.isSameText(fieldName, "TotalAmount")) {
            return CFG.formatMainCurr(doc.TotalAmount);
        } else if (JvString.isSameText(fieldName, "$Performance")) {
            // Multi-performance sales show "multi" and sales without a performance show an empty
            // cell. Otherwise the cell shows the event name, shortened to 28 characters, plus the
            // short date/time.
            if (doc.MultiPerformance.getBoolean()) {
                return "multi";
            }
            if (doc.PerformanceId.isNull()) {
                return "";
            }
            // This changes the display format on the row's own field before its text is read.
            doc.PerformanceDateTime.setDisplayFormat(VgsDef.ShortDateTimeFormat);
            return String.format("%s - %s", JvString.truncSmart(doc.EventName.getString(), 28),
                                 doc.PerformanceDateTime.getDisplayText());
        } else {
            return defaultValue;
        }
    }

    @Override
    public Component getCellCustomComponent(DOSaleRef doc, String fieldName) {
        Component result = super.getCellCustomComponent(doc, fieldName);
        if (JvString.isSameText(fieldName, "$flags")) {
            result = getFlagsPanel(doc);
        }
        return result;
    }

    /**
     * An unset flag gives a label with only its 1-pixel border and no icon or tooltip.
     */
    private JLabel getFlagIcon(FtBoolean flag, String iconName, int iconSize, String hint) {
        JLabel lbl = new JLabel();
        lbl.setBorder(new EmptyBorder(1, 1, 1, 1));
        if (flag.getBoolean()) {
            lbl.setIcon(JvImageCache.getIcon(iconName, iconSize));
            lbl.setToolTipText(hint);
        }
        return lbl;
    }

    private JvComponent getFlagsPanel(DOSaleRef res) {
        // Icons are a third of a list row's height. The FlowLayout has no gaps, so the set flags
        // pack against the right edge.
        int iconSize = VgsDef.FlatListItem.ItemHeight / 3;
        JvComponent panel = new JvComponent(this);
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        panel.add(getFlagIcon(res.Approved, "font-awesome-\uf2b5", iconSize, CFG.getLang().Reservation.Flag_Approved.getText()));
        panel.add(getFlagIcon(res.Paid, "font-awesome-\uf0d6", iconSize, CFG.getLang().Reservation.Flag_Paid.getText()));
        panel.add(getFlagIcon(res.Encoded, "font-awesome-\uf02f", iconSize, CFG.getLang().Reservation.Flag_Encoded.getText()));
        panel.add(getFlagIcon(res.Validated, "brdgly-resflag-val.png", iconSize, CFG.getLang().Reservation.Flag_Validated.getText()));
        return panel;
    }

    // Interprets the full-search text as a spoken reservation code: [lid] [year] wks ser
    private EncReservation getEncoder() {
        // Codes are read from the end of the array: the last is ser, then wks, then year, then
        // lid. For example, {3, 12, 345} gives year 3, wks 12 and ser 345, with lid taken from the
        // configuration. Missing year and lid fall back to the current year and the configured
        // LID. Fewer than two or more than four parts means the text is not treated as a code.
        int[] codes = soundsLikeCode(getToolbar().getField("full-search").DisplayValue.getString());
        if ((codes == null) || (codes.length < 2) || (codes.length > 4)) {
            return null;
        } else {
            int ser = codes[codes.length - 1];
            int wks = codes[codes.length - 2];
            int lid = CFG.Config.LID.getInt();
            int year = JvDateUtils.createGregorianCalendar().get(Calendar.YEAR);
            if (codes.length >= 3) {
                year = codes[codes.length - 3];
            }
            if (codes.length >= 4) {
                lid = codes[codes.length - 4];
            }
            // If the constructor throws for any reason, the method returns null and the caller
            // falls back to a plain full-text search.
            try {
                return new EncReservation(lid, wks, year, ser);
            } catch (Throwable e) {
                return null;
            }
        }
    }

    @Override
    protected void doInitSearchRequest() {
        searchRequest = new DOCmd_SaleSearch();
        // A decoded code replaces the typed text with its easy-code form and searches by barcode.
        // Any other text is trimmed and sent as full text.
        if (getFullText() != null) {
            EncReservation code = getEncoder();
            if (code == null) {
                searchRequest.Request.FullText.setString(getFullText().trim());
            } else {
                setFullText(code.getEasyCode());
                searchRequest.Request.SaleCode.setString(code.getBarcode());
            }
        }
        // A PNR value is set after the decoded code, so it overrides any SaleCode taken from the
        // full-search text.
        String pnr = getToolbar().getField("pnr").DisplayValue.getNullString();
        if (pnr != null) {
            searchRequest.Request.SaleCode.setString(pnr);
        }
        searchRequest.Request.AccountId.setString(getToolbar().getField("account").StoredValue.getString());
        // Stored date ranges are decoded into from/to calendars. An unset side is copied through
        // as decoded.
        JvPrefEditorDateRange.RangeBean range = JvPrefEditorDateRange.decodeStoredValue(
                getToolbar().getField("date-range").StoredValue.getString());
        searchRequest.Request.FromDate.setCalendar(range.dateFrom);
        searchRequest.Request.ToDate.setCalendar(range.dateTo);
        JvPrefEditorDateRange.RangeBean perfRange = JvPrefEditorDateRange.decodeStoredValue(
                getToolbar().getField("perf-date-range").StoredValue.getString());
        searchRequest.Request.PerformanceDateFrom.setCalendar(perfRange.dateFrom);
        searchRequest.Request.PerformanceDateTo.setCalendar(perfRange.dateTo);
        JvPrefEditorTimeRange.RangeBean perfTimeRange = JvPrefEditorTimeRange.decodeStoredValue(
                getToolbar().getField("perf-time-range").StoredValue.getString());
        searchRequest.Request.PerformanceTimeFrom.setString(perfTimeRange.timeFrom);
        searchRequest.Request.PerformanceTimeTo.setString(perfTimeRange.timeTo);
        searchRequest.Request.EventId.assign(getToolbar().getField("event").StoredValue);
        // Flag filters are comma-separated names. For example, "paid,printed" sets only Paid and
        // Printed to true. The same names in flags_exclude set the matching Not* fields instead.
        String[] flags = JvArray.stringToArray(getToolbar().getField("flags").StoredValue.getString(), ",");
        searchRequest.Request.Approved.setBoolean(JvArray.contains("approved", flags));
        searchRequest.Request.Paid.setBoolean(JvArray.contains("paid", flags));
        searchRequest.Request.Encoded.setBoolean(JvArray.contains("encoded", flags));
        searchRequest.Request.Printed.setBoolean(JvArray.contains("printed", flags));
        searchRequest.Request.Validated.setBoolean(JvArray.contains("validated", flags));
        searchRequest.Request.Completed.setBoolean(JvArray.contains("completed", flags));
        String[] flags_exclude = JvArray.stringToArray(getToolbar().getField("flags_exclude").StoredValue.getString(), ",");
        searchRequest.Request.NotApproved.setBoolean(JvArray.contains("approved", flags_exclude));
        searchRequest.Request.NotPaid.setBoolean(JvArray.contains("paid", flags_exclude));
        searchRequest.Request.NotEncoded.setBoolean(JvArray.contains("encoded", flags_exclude));
        searchRequest.Request.NotPrinted.setBoolean(JvArray.contains("printed", flags_exclude));
        searchRequest.Request.NotValidated.setBoolean(JvArray.contains("validated", flags_exclude));
        searchRequest.Request.NotCompleted.setBoolean(JvArray.contains("completed", flags_exclude));
        searchRequest.Request.BatchDate.setString(getToolbar().getField("batch-date").StoredValue.getString());
        searchRequest.Request.BatchNumber.setString(getToolbar().getField("batch-number").DisplayValue.getString());
        // Results are limited to this workstation's location only when the user has that right.
        if (CFG.getRights().ReservationFilterOnLocation.getBoolean()) {
            searchRequest.Request.LocationId.assign(CFG.getCurrWorkstation().LocationId);
        }
        // Status is a comma-separated list of integers sent as an array.
        int[] status = JvArray.stringToIntArray(getToolbar().getField("status").StoredValue.getString(), ",");
        searchRequest.Request.Status.setArray(status);
        searchRequest.Request.SortFields.setString(getToolbar().getField("sort-field").StoredValue.getString());
        // Sorts ascending only when the stored value is exactly "true". Anything else, including
        // empty, sorts descending.
        searchRequest.Request.SortAscending.setBoolean("true".equals(getToolbar().getField("sort-asc").StoredValue.getString()));
    }

    @Override
    protected SearchBridgeBean<DOSaleRef> doPerformeSearch(int pagePos, int recordPerPage) {
        // Only the paging fields change between calls, so every page uses the same filters.
        searchRequest.Request.PagePos.setInt(pagePos);
        searchRequest.Request.RecordPerPage.setInt(recordPerPage);
        DOCmd_SaleSearch ans = WsBO.searchSale(searchRequest);
        SearchBridgeBean<DOSaleRef> result = new SearchBridgeBean<>();
        result.items = ans.Answer.SaleList.getItems();
        // The total count comes from the answer, not from the size of this page's list.
        result.recordCount = ans.getTotalRecordCount();
        return result;
    }

    @Override
    protected LookupItem doFindCommonStatus(DOSaleRef doc) {
        return doc.CommonStatus.getLkValue();
    }

    @Override
    protected void customPrefFieldClicked(JvPrefEditorBase.FieldBean fb) {
        if (fb.field.ID.isSameString("account")) {
            // The account picker reports back through accountSearchAdapter, which fills the
            // account field.
            Application.tpMain.setActiveBody(new TPB_AccountSearch(null, accountSearchAdapter), JvSlidablePanel.AnimationEffect.L2R, true);
        } else if (fb.field.ID.isSameString("event")) {
            // The event editor is built once for each field bean and reused when the field is
            // opened again.
            if (fb.editor == null) {
                fb.editor = new SearchEventEditor(this, fb.field);
            }
            toolbar.showDetail(fb.editor, fb.ID);
        }
    }

    @Override
    protected void filterDoneClicked(JvPrefEditorBase pref) {
        super.filterDoneClicked(pref);
        DOPref.DOField field = pref.getField();
        // After the base handling, editing the batch filter rebuilds its label from the date and
        // number. For example, date "D" and number "5" display as "D #5".
        if ((field != null) && field.ID.isSameString("batch")) {
            DOPref.DOField date = getToolbar().getField("batch-date");
            DOPref.DOField number = getToolbar().getField("batch-number");
            DOPref.DOField batch = getToolbar().getField("batch");
            batch.DisplayValue.setString(date.DisplayValue.getString() + " #" + number.DisplayValue.getString());
        }
    }

    /**
     * Looks up events by free text to fill the event filter with an id and a visible name.
     */
    private class SearchEventEditor extends SearchPrefEditor<DOCmd_Event> {

        public SearchEventEditor(IvHR owner, DOPref.DOField field) {
            super(owner, toolbar.getActivePref(), field);
        }

        @Override
        protected DOCmd_Event performSearch(String fullText) {
            DOCmd_Event req = new DOCmd_Event();
            req.Request.Command.setString("Search");
            req.Request.Search.FullText.setString(fullText);
            // Asks only for the first page of 10 events, so the picker lists at most 10 matches.
            req.Request.Search.PagePos.setInt(1);
            req.Request.Search.RecordPerPage.setInt(10);
            return WsBO.event(req);
        }

        @Override
        protected void handleResults(DOCmd_Event ansDO, ResultPanel pResult) {
            // Each event is offered by id with its name, code and icon.
            for (DOEventRef event: ansDO.Answer.Search.EventList.getItems()) {
                pResult.addItem(event.EventId.getString(), event.EventName.getString(), event.EventCode.getString(),
                                event.IconName.getString());
            }
        }

    }

    private final transient ISearchListener<AccountSearchBean> accountSearchAdapter = new ISearchListener<AccountSearchBean>() {
        @Override
        public void done(AccountSearchBean obj) {
            // A null result leaves the account filter unchanged. Otherwise AccountId becomes the
            // stored value that doInitSearchRequest sends, and DisplayName is shown.
            if (obj != null) {
                DOPref.DOField field = TPB_ResSearch.this.getToolbar().getField("account");
                field.StoredValue.assign(obj.account.AccountId);
                field.DisplayValue.assign(obj.account.DisplayName);
            }
        }
    };

}
