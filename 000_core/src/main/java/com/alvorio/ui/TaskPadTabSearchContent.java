package com.alvorio.ui;

import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.cl.table.JvTableDef;
import com.alvorio.library.SearchBridgeBean;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 * A tab that lists the records of a search in a TouchGrid laid out by a table definition (an XML
 * resource beside the subclass). The search runs when the tab is shown and its data is stale:
 * invalidateData marks it so, and an active tab searches again at once.
 */
public abstract class TaskPadTabSearchContent<T> extends TaskPadTabContent {
    protected final TouchGrid<T> pGrid;
    private boolean dataValid = false;

    /** tableName picks the table of the file; null means "main". */
    public TaskPadTabSearchContent(TaskPadTabContainer container, String tableFileName, String tableName) {
        super(container);
        JvTableDef tableDef = new JvTableDef(getClass(), tableFileName, tableName == null ? "main" : tableName, VgsDef.FlatListItem.ItemHeight / 2);
        pGrid = new TouchGrid<>(this, new Helper(), tableDef);
        setLayout(new BorderLayout());
        add(pGrid, BorderLayout.CENTER);
    }

    /** Sets up the search conditions before the first page is fetched. */
    protected abstract void doInitSearchRequest();

    protected abstract SearchBridgeBean<T> doPerformeSearch(int pagePos, int recordPerPage);

    protected String getCellCustomValue(T doc, String fieldName, String defaultValue) {
        return defaultValue;
    }

    protected LookupItem doFindCommonStatus(T doc) {
        return null;
    }

    protected void itemClicked(T doc) {
    }

    /** The shown records are stale: search again now when active, else when next shown. */
    public void invalidateData() {
        dataValid = false;
        if (isActive())
            reload();
    }

    @Override
    protected void doActivate(boolean force) {
        super.doActivate(force);
        if (!dataValid || force)
            reload();
    }

    private void reload() {
        dataValid = true;
        doInitSearchRequest();
        pGrid.startSearch();
    }

    /** Hands the grid's questions to the tab's hooks. */
    private class Helper implements ITouchGridHelper<T> {
        @Override
        public SearchBridgeBean<T> performeSearch(int pagePos, int recordPerPage) {
            return doPerformeSearch(pagePos, recordPerPage);
        }

        @Override
        public String getCellCustomValue(T doc, String fieldName, String defaultValue) {
            return TaskPadTabSearchContent.this.getCellCustomValue(doc, fieldName, defaultValue);
        }

        @Override
        public Component getCellCustomComponent(T doc, String fieldName) {
            return null;
        }

        @Override
        public TouchGridRow<T> createRow(T doc) {
            return null;
        }

        @Override
        public void rowClicked(TouchGridRow<T> row) {
            itemClicked(row.getDoc());
        }

        @Override
        public LookupItem findCommonStatus(T doc) {
            return doFindCommonStatus(doc);
        }

        @Override
        public void dataLoaded(boolean byParentScroll) {
        }

        @Override
        public void checkedChanged() {
        }
    }
}
