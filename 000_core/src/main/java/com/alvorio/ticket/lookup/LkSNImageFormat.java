package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: image format; the description is the image format name (as Java image I/O names it).
 */
public class LkSNImageFormat {
    public static final LookupItem PNG = new LookupItem(1, "png");
}
