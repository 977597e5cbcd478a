/*
 * Maps a time-rounding lookup value to a grid of time slots: a column count, a row count and the
 * minutes per slot. In every branch cols times rows times unit equals 60, so the grid covers
 * exactly one hour. For example, the ten-minute choice gives 3 columns by 2 rows of 10-minute
 * slots.
 */
package com.alvorio.app.pos.library;

import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.lookup.LkSNResourceTimeRounding;

public class ResourceTimeRounding {
    public ResourceTimeRounding(LookupItem timeRounding) {
        if (timeRounding.isLookup(LkSNResourceTimeRounding.m05)) {
            cols = 4;
            rows = 3;
            unit = 5;
        } else if (timeRounding.isLookup(LkSNResourceTimeRounding.m10)) {
            cols = 3;
            rows = 2;
            unit = 10;
        } else if (timeRounding.isLookup(LkSNResourceTimeRounding.m15)) {
            cols = 4;
            rows = 1;
            unit = 15;
        } else if (timeRounding.isLookup(LkSNResourceTimeRounding.m20)) {
            cols = 3;
            rows = 1;
            unit = 20;
        } else if (timeRounding.isLookup(LkSNResourceTimeRounding.m30)) {
            cols = 2;
            rows = 1;
            unit = 30;
        } else {
            // any other value: one hour
            cols = 1;
            rows = 1;
            unit = 60;
        }            
    }
    /**
     * These are public final fields, set once by the constructor; nothing in the class changes
     * them afterwards.
     */
    public final int cols;
    public final int rows;
    public final int unit;
}
