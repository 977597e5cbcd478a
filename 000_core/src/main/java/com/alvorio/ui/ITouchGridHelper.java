package com.alvorio.ui;

import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.SearchBridgeBean;

import java.awt.Component;

/**
 * What a TouchGrid asks of its owner: the pages of records, the text or component of computed
 * cells, a custom row when wanted, the status mark of a record, and word of clicks, checks and
 * loaded pages.
 */
public interface ITouchGridHelper<T> {
    /** Returns one page of records and the total count of the search. */
    SearchBridgeBean<T> performeSearch(int pagePos, int recordPerPage);

    /** The text of a cell; defaultValue is the field's own text (null for computed $ fields). */
    String getCellCustomValue(T doc, String fieldName, String defaultValue);

    /** A component for a cell, or null for the default label. */
    Component getCellCustomComponent(T doc, String fieldName);

    /** A custom row for the record, or null for the row built from the table definition. */
    TouchGridRow<T> createRow(T doc);

    void rowClicked(TouchGridRow<T> row);

    /** The status whose colour marks the row (LkCommonStatus), or null for no mark. */
    LookupItem findCommonStatus(T doc);

    /** A page was shown; reset is true for the first page of a search, false for one loaded by scrolling. */
    void dataLoaded(boolean reset);

    void checkedChanged();
}
