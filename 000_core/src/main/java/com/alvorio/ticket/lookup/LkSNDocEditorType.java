/*
 * Defines nine template editor kinds as shared LookupItem constants, each pairing a numeric code
 * with its display label; codes run from 1 to 9 with no gaps.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: format (editor) of a document template; Receipt has the same code as LkSNDocTemplateType.Receipt.
 */
public class LkSNDocEditorType {
    public static final LookupItem Receipt = new LookupItem(1, "Receipt");
    /**
     * Media and voucher each come in an FGL and an SNP form, on the consecutive codes 2-3 and 4-5.
     */
    public static final LookupItem MediaFGL = new LookupItem(2, "Media (FGL)");
    public static final LookupItem MediaSNP = new LookupItem(3, "Media (SNP)");
    public static final LookupItem VoucherFGL = new LookupItem(4, "Voucher (FGL)");
    public static final LookupItem VoucherSNP = new LookupItem(5, "Voucher (SNP)");
    public static final LookupItem MediaInput = new LookupItem(6, "Media input");
    public static final LookupItem Report = new LookupItem(7, "Report");
    public static final LookupItem Html = new LookupItem(8, "HTML");
    public static final LookupItem DataExport = new LookupItem(9, "Data export");
}
