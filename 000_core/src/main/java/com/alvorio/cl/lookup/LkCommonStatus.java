package com.alvorio.cl.lookup;

import java.awt.Color;

/**
 * Lookup table: the common status of a listed record (a row of a grid or list), shown as a
 * colour mark beside it.
 */
public class LkCommonStatus {
    public static final LookupItem Draft = new LookupItem(1, "Draft");
    public static final LookupItem Active = new LookupItem(2, "Active");
    public static final LookupItem Completed = new LookupItem(3, "Completed");
    public static final LookupItem Warning = new LookupItem(4, "Warning");
    public static final LookupItem Error = new LookupItem(5, "Error");

    private static final Color clrDraft = new Color(0xA0A0A0);
    private static final Color clrActive = new Color(0x2F7FD0);
    private static final Color clrCompleted = new Color(0x3CA03C);
    private static final Color clrWarning = new Color(0xF09020);
    private static final Color clrError = new Color(0xD03030);

    /** The colour of a status; grey for none or an unknown one. */
    public static Color getColor(LookupItem status) {
        if (status == null)
            return clrDraft;
        if (status.isLookup(Active))
            return clrActive;
        if (status.isLookup(Completed))
            return clrCompleted;
        if (status.isLookup(Warning))
            return clrWarning;
        if (status.isLookup(Error))
            return clrError;
        return clrDraft;
    }
}
