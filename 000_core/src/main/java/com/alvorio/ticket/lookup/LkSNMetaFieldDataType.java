/*
 * Lists 17 data types a meta field can take, as LookupItem constants coded 1 to 17 without gaps.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: data type of a meta field (mask item or report parameter).
 */
public class LkSNMetaFieldDataType {
    /**
     * Codes 1 to 9 are kinds of value, from free text through three choice kinds to a random code.
     */
    public static final LookupItem Text = new LookupItem(1, "Text");
    public static final LookupItem Email = new LookupItem(2, "E-mail");
    public static final LookupItem Date = new LookupItem(3, "Date");
    public static final LookupItem Time = new LookupItem(4, "Time");
    public static final LookupItem Boolean = new LookupItem(5, "Yes/No");
    public static final LookupItem DropDown = new LookupItem(6, "Drop-down list");
    public static final LookupItem SingleChoice = new LookupItem(7, "Single choice");
    public static final LookupItem MultipleChoice = new LookupItem(8, "Multiple choice");
    public static final LookupItem Random = new LookupItem(9, "Random code");
    /**
     * Codes 10 to 17 each name a system object (location, areas, workstation, user, organization,
     * product tag, entity change) rather than a plain value.
     */
    public static final LookupItem Location = new LookupItem(10, "Location");
    /**
     * The codes differ from LkSNEntityType for the same object: Location is 10 here but 4 there,
     * and Organization is 15 against 1.
     */
    public static final LookupItem OpArea = new LookupItem(11, "Operating area");
    public static final LookupItem AccessArea = new LookupItem(12, "Access area");
    public static final LookupItem Workstation = new LookupItem(13, "Workstation");
    public static final LookupItem User = new LookupItem(14, "User");
    public static final LookupItem Organization = new LookupItem(15, "Organization");
    public static final LookupItem Tag_ProductType = new LookupItem(16, "Product tag");
    public static final LookupItem EntityChangeId = new LookupItem(17, "Entity change");
}
