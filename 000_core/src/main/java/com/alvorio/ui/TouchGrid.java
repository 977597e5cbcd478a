/*
 * Shows search results as a touch-scrolled list filled page by page. startSearch and refresh reset
 * the list on the event thread and call loadPage, which runs helper.performeSearch on a new thread
 * and passes the result back through invokeLater to addRows; the scroll listener calls loadPage
 * for the next page when atEnd holds. searchId ties each fetch to the search that started it, and
 * searching allows one fetch at a time. lblInfo sits at the end of the row panel to show loading,
 * empty or error text.
 */
package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.table.JvTableDef;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A touch-scrolled list of records fetched page by page through an ITouchGridHelper. Each record
 * becomes a TouchGridRow (the helper's own, or one built from the table definition); scrolling
 * to the end fetches the next page until the search's record count is reached.
 */
public class TouchGrid<T> extends JvComponent {
    /**
     * Page size, and also the test in addRows: a page shorter than this ends the search.
     */
    public static final int RECORD_PER_PAGE = 30;

    private final ITouchGridHelper<T> helper;
    private final JvTableDef tableDef;
    private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this);
    private final JvComponent pRows = new JvComponent(this);
    private final JvLabel lblInfo = new JvLabel(this, "", SwingConstants.CENTER);
    private final List<TouchGridRow<T>> rows = new ArrayList<>();
    private String noRecordsText = null;
    /**
     * Records the search reports; while rows holds fewer, atEnd may fetch another page.
     */
    private int recordCount = 0;
    private int pagePos = 0;
    /**
     * Raised by each search so that a fetch from an earlier search drops its result; 0 means no
     * search has run yet, which refresh checks.
     */
    private int searchId = 0;
    private boolean searching = false;

    public TouchGrid(IvHR owner, ITouchGridHelper<T> helper, JvTableDef tableDef) {
        super(owner);
        this.helper = helper;
        this.tableDef = tableDef;
        setLayout(new BorderLayout());
        setFillColor(Color.WHITE);
        pRows.setLayout(new JvBlockLayout());
        pRows.setFillColor(Color.WHITE);
        pScroll.setContent(pRows);
        add(pScroll, BorderLayout.CENTER);
        // The caption header is added only when the table definition has at least one non-empty
        // caption.
        if (tableDef != null && hasCaptions())
            add(createHeader(), BorderLayout.NORTH);
        int m = VgsDef.BoardBtn.ButtonMargin;
        lblInfo.setBorder(new EmptyBorder(2 * m, m, 2 * m, m));
        lblInfo.setForeground(VgsDef.Text.SubTitleColor);
        VgsDef.Text.SubTitleFont.assignTo(lblInfo);
        // Every scroll offset change tests atEnd and asks for the page after pagePos.
        pScroll.addOffsetListener(new JvChangeAdapter(this) {
            @Override
            public void changed(Object source, Object item) {
                if (atEnd())
                    loadPage(pagePos + 1, true);
            }
        });
    }

    public ITouchGridHelper<T> getHelper() {
        return helper;
    }

    /** The text shown when a search finds nothing. */
    public void setNoRecordsText(String text) {
        noRecordsText = text;
    }

    /** The text shown before the first search. */
    public void setInitialText(String text) {
        if (rows.isEmpty() && !searching)
            showInfo(text);
    }

    /** Drops the rows and searches from the first page. */
    public void startSearch() {
        search(false);
    }

    /** Searches again from the first page if a search has run; the helper hears of it as a load the user did not ask for. */
    public void refresh() {
        search(true);
    }

    private void search(final boolean again) {
        runOnEdt(new Runnable() {
            @Override
            public void run() {
                if (again && searchId == 0)
                    return;
                // A new id makes a fetch that is still running discard its result, and clearing
                // searching lets this search start without waiting for it.
                searchId++;
                pRows.remove(lblInfo);
                pRows.removeAndFreeAll();
                rows.clear();
                recordCount = 0;
                searching = false;
                pScroll.setOffsetY(0);
                // dataLoaded later receives !again: true after startSearch, false after refresh.
                loadPage(0, again);
            }
        });
    }

    /** Searches again from the first page, as after a change of the search's conditions. */
    public void resetSearch() {
        startSearch();
    }

    public List<TouchGridRow<T>> getRows() {
        return new ArrayList<>(rows);
    }

    public List<TouchGridRow<T>> getCheckedRows() {
        List<TouchGridRow<T>> result = new ArrayList<>();
        for (TouchGridRow<T> row : rows)
            if (row.isChecked())
                result.add(row);
        return result;
    }

    /** Checks or unchecks every row and tells the helper. */
    public void setCheckAll(boolean checked) {
        for (TouchGridRow<T> row : rows)
            row.setChecked(checked);
        if (helper != null)
            helper.checkedChanged();
    }

    private boolean atEnd() {
        // Fires only with no fetch running, more records to come and the offset at or below view
        // height minus content height plus one item height; with a view of 500, content of 2000
        // and item height 100, that is an offset of −1400 or lower.
        return !searching && rows.size() < recordCount
                && pScroll.getOffsetY() <= pScroll.getHeight() - pRows.getPreferredSize().height + VgsDef.FlatListItem.ItemHeight;
    }

    private void loadPage(final int page, final boolean byScroll) {
        // Repeated scroll events while a page is loading start no second fetch.
        if (searching || helper == null)
            return;
        searching = true;
        final int id = searchId;
        showInfo(CFG.getLang().Common.Loading.getText() + "...");
        new Thread() {
            @Override
            public void run() {
                SearchBridgeBean<T> result = null;
                Throwable error = null;
                try {
                    // Any Throwable is caught so that it can be shown as a message in lblInfo on
                    // the event thread.
                    result = helper.performeSearch(page, RECORD_PER_PAGE);
                } catch (Throwable t) {
                    error = t;
                }
                final SearchBridgeBean<T> res = result;
                final Throwable err = error;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // A result of a superseded search is dropped; searching stays as the newer
                        // search set it.
                        if (id != searchId)
                            return;
                        searching = false;
                        if (err != null) {
                            showInfo(JvUtils.getErrorMessage(err));
                            return;
                        }
                        // pagePos moves only when a page arrives, so after an error the next
                        // scroll at the end asks for the same page again.
                        pagePos = page;
                        addRows(res);
                        helper.dataLoaded(!byScroll);
                    }
                });
            }
        }.start();
    }

    private void addRows(SearchBridgeBean<T> res) {
        pRows.remove(lblInfo);
        if (res != null && res.items != null)
            for (T doc : res.items) {
                TouchGridRow<T> row = helper.createRow(doc);
                // When the helper returns no row, a default row is built from the table
                // definition.
                if (row == null)
                    row = new TouchGridRow<>(this, tableDef, doc);
                rows.add(row);
                pRows.add(row);
            }
        // The total comes from the search, but is never fewer than the rows held: a total of 100
        // after a first page of 30 leaves more to fetch.
        recordCount = res == null ? rows.size() : Math.max(res.recordCount, rows.size());
        if (rows.isEmpty())
            showInfo(noRecordsText != null ? noRecordsText : CFG.getLang().Common.SearchNoRecFound.getText());
        // a short page means the search has no more records
        if (res == null || res.items == null || res.items.size() < RECORD_PER_PAGE)
            recordCount = rows.size();
        pRows.forceRepaint();
    }

    private void showInfo(String text) {
        lblInfo.setText(text == null ? "" : text);
        // Added only once; search and addRows take it out before rows are added, so it stays after
        // them.
        if (lblInfo.getParent() != pRows)
            pRows.add(lblInfo);
        pRows.forceRepaint();
    }

    private boolean hasCaptions() {
        for (JvTableDef.Column c : tableDef.getColumns())
            if (c.caption != null && !c.caption.isEmpty())
                return true;
        return false;
    }

    /** The caption line over the columns. */
    private Component createHeader() {
        JvComponent pHeader = new JvComponent(this);
        pHeader.setFillColor(VgsDef.FlatListItem.HeaderColor);
        pHeader.setLayout(new TouchGridRow.CellLayout(tableDef));
        int m = VgsDef.BoardBtn.ButtonMargin;
        pHeader.setBorder(new EmptyBorder(m, m + TouchGridRow.STATUS_WIDTH, m, m));
        for (JvTableDef.Column c : tableDef.getColumns()) {
            JvLabel lbl = new JvLabel(pHeader, c.caption, c.align);
            lbl.setBorder(new EmptyBorder(0, 0, 0, m));
            VgsDef.Text.HeaderFont.assignTo(lbl);
            lbl.setForeground(VgsDef.Text.SubTitleColor);
            pHeader.add(lbl);
        }
        return pHeader;
    }

    private static void runOnEdt(Runnable r) {
        // On the event thread the work runs at once, otherwise it is queued, so the resets in
        // search happen on the same thread as the result handling.
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }
}
