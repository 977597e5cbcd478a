/*
 * Holds a list of strings as a String array: convert turns arrays, JSON arrays, collections or
 * comma separated text into that form, and valueToString joins it back with commas for getString
 * and XML. Readers get a copy from getArray, so addString builds a new array and sets it, and the
 * change reaches listeners.
 */
package com.alvorio.cl.document;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.w3c.dom.Element;

/** A list of strings. Written as a JSON array, or comma separated in XML and as a string. */
public class FtStringArray extends JvFieldNode {
    public FtStringArray() {
        super();
    }

    public FtStringArray(JvNode parentNode) {
        super(parentNode);
    }

    @Override
    protected Object convert(Object v) {
        // Copied so that later changes to the caller's array do not alter the field unnoticed.
        if (v instanceof String[])
            return ((String[]) v).clone();
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            String[] r = new String[a.length()];
            for (int i = 0; i < r.length; i++)
                r[i] = a.isNull(i) ? null : a.get(i).toString();
            return r;
        }
        if (v instanceof Collection)
            return ((Collection<?>) v).stream().map(String::valueOf).toArray(String[]::new);
        String s = v.toString().trim();
        // Text " a, b " becomes ["a", "b"]; blank text gives an empty array, not null.
        return s.isEmpty() ? new String[0] : Arrays.stream(s.split(",")).map(String::trim).toArray(String[]::new);
    }

    public String[] getArray() {
        return isNull() ? new String[0] : ((String[]) getValue()).clone();
    }

    public void setArray(String[] a) {
        setValue(a);
    }

    /** Adds the items at the end. */
    public void addString(String... items) {
        String[] a = getArray();
        // With ["a"] and items "b", "c" the copy has length 3, and the items fill places 1 and 2.
        String[] r = Arrays.copyOf(a, a.length + items.length);
        System.arraycopy(items, 0, r, a.length, items.length);
        setArray(r);
    }

    public boolean contains(String s) {
        return Arrays.asList(getArray()).contains(s);
    }

    @Override
    public boolean isEmpty() {
        return getArray().length == 0;
    }

    @Override
    protected String valueToString(Object v) {
        return v instanceof String[] ? String.join(",", (String[]) v) : super.valueToString(v);
    }

    @Override
    public Object toJSON() {
        return isNull() ? null : new JSONArray(getArray());
    }

    @Override
    public void writeXML(Element elem) {
        if (!isNull())
            elem.setTextContent(getString());
    }
}
