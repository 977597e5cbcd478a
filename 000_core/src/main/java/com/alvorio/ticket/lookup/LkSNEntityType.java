/*
 * Declares 29 entity types as LookupItem constants, coded 1 to 29 in declaration order with no
 * gaps, so the next free code is 30.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: type of an entity of the system (accounts, configuration, catalog, sales and logs).
 */
public class LkSNEntityType {
    /**
     * Codes 1 to 3 cover accounts and platforms, and 4 to 7 cover the site setup from location
     * down to plugin.
     */
    public static final LookupItem Organization = new LookupItem(1, "Organization");
    public static final LookupItem Person = new LookupItem(2, "Person");
    public static final LookupItem CrossPlatform = new LookupItem(3, "Cross platform");
    public static final LookupItem Location = new LookupItem(4, "Location");
    public static final LookupItem OperatingArea = new LookupItem(5, "Operating area");
    public static final LookupItem Workstation = new LookupItem(6, "Workstation");
    public static final LookupItem Plugin = new LookupItem(7, "Plugin");
    /**
     * Codes 8 to 18 cover catalog and pricing entities, from the catalog itself to masks.
     */
    public static final LookupItem Catalog = new LookupItem(8, "Catalog");
    public static final LookupItem Category = new LookupItem(9, "Category");
    /**
     * The field name ProductType and the label Product differ; code 10 is this item whatever the
     * name.
     */
    public static final LookupItem ProductType = new LookupItem(10, "Product");
    public static final LookupItem ProductFamily = new LookupItem(11, "Product family");
    public static final LookupItem PromoRule = new LookupItem(12, "Promotion rule");
    public static final LookupItem Event = new LookupItem(13, "Event");
    /**
     * A month list of event performances has its own code (14), separate from Event (13).
     */
    public static final LookupItem PerfEventMonthList = new LookupItem(14, "Event performances by month");
    public static final LookupItem Calendar = new LookupItem(15, "Calendar");
    public static final LookupItem SeatMap = new LookupItem(16, "Seat map");
    public static final LookupItem Tax = new LookupItem(17, "Tax");
    public static final LookupItem Mask = new LookupItem(18, "Mask");
    /**
     * Codes 19 and 20 cover templates and translations, and 21 to 26 cover sales, transactions,
     * portfolios, media, ticket usages and vouchers.
     */
    public static final LookupItem DocTemplate = new LookupItem(19, "Document template");
    public static final LookupItem Translation = new LookupItem(20, "Translation");
    public static final LookupItem Sale = new LookupItem(21, "Sale");
    public static final LookupItem Transaction = new LookupItem(22, "Transaction");
    public static final LookupItem Portfolio = new LookupItem(23, "Portfolio");
    public static final LookupItem Media = new LookupItem(24, "Media");
    public static final LookupItem TicketUsage = new LookupItem(25, "Ticket usage");
    public static final LookupItem Voucher = new LookupItem(26, "Voucher");
    /**
     * Product tags take code 27, after the sales group rather than beside Product at 10.
     */
    public static final LookupItem Tag_ProductType = new LookupItem(27, "Product tag");
    /**
     * The two log entries close the table at codes 28 and 29.
     */
    public static final LookupItem SiaeLog = new LookupItem(28, "Fiscal seal log");
    public static final LookupItem DBG_TransactionSerial = new LookupItem(29, "Transaction serial (debug)");
}
