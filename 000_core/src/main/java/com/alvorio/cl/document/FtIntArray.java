/*
 * Holds whole numbers as an int array, built from an array, a JSON array or comma-separated text.
 * Reads return copies, so every change goes through setArray or addInt, which build a new array
 * and set it again.
 */
package com.alvorio.cl.document;

import java.util.Arrays;

import org.json.JSONArray;

/** A list of whole numbers. Written as a JSON array, or comma separated as a string. */
public class FtIntArray extends JvFieldNode {
    public FtIntArray() {
        super();
    }

    public FtIntArray(JvNode parentNode) {
        super(parentNode);
    }

    @Override
    protected Object convert(Object v) {
        // The clone keeps the caller's array apart from the stored one.
        if (v instanceof int[])
            return ((int[]) v).clone();
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            int[] r = new int[a.length()];
            for (int i = 0; i < r.length; i++)
                r[i] = a.getInt(i);
            return r;
        }
        String s = v.toString().trim();
        // Blank text gives an empty array rather than null; "1, 2,3" gives {1,2,3}, and a part
        // that is not a number throws NumberFormatException.
        return s.isEmpty() ? new int[0] : Arrays.stream(s.split(",")).mapToInt(x -> Integer.parseInt(x.trim())).toArray();
    }

    public int[] getArray() {
        // A null value reads as an empty array.
        return isNull() ? new int[0] : ((int[]) getValue()).clone();
    }

    public void setArray(int[] a) {
        setValue(a);
    }

    /** Adds the number at the end. */
    public void addInt(int v) {
        int[] a = getArray();
        // The new array is one slot longer: {4,7} plus 9 gives {4,7,9}.
        int[] r = Arrays.copyOf(a, a.length + 1);
        r[a.length] = v;
        setArray(r);
    }

    public boolean contains(int v) {
        return Arrays.stream(getArray()).anyMatch(x -> x == v);
    }

    @Override
    public boolean isEmpty() {
        // A null value and an empty array both count as empty.
        return getArray().length == 0;
    }

    @Override
    protected String valueToString(Object v) {
        return v instanceof int[] ? String.join(",", Arrays.stream((int[]) v).mapToObj(Integer::toString).toArray(String[]::new))
                : super.valueToString(v);
    }

    @Override
    public Object toJSON() {
        return isNull() ? null : new JSONArray(getArray());
    }
}
