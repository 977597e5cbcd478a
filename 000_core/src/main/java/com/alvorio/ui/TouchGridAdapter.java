/*
 * Supplies do-nothing defaults for every ITouchGridHelper hook. Cell values pass through
 * unchanged, and custom components, rows and statuses come back null. The click, load and check
 * callbacks are empty, so a subclass overrides only the hooks it needs and stays abstract for the
 * rest.
 */
package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.lookup.LookupItem;

import java.awt.Component;

/**
 * An ITouchGridHelper with neutral answers, so a grid owner only writes performeSearch and the
 * hooks it needs.
 */
public abstract class TouchGridAdapter<T> extends JvHRObject implements ITouchGridHelper<T> {
    public TouchGridAdapter(IvHR owner) {
        super(owner);
    }

    @Override
    public String getCellCustomValue(T doc, String fieldName, String defaultValue) {
        return defaultValue;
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
    }

    @Override
    public LookupItem findCommonStatus(T doc) {
        return null;
    }

    @Override
    public void dataLoaded(boolean byParentScroll) {
    }

    @Override
    public void checkedChanged() {
    }
}
