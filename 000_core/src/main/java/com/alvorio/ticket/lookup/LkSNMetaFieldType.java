/*
 * Names nine well-known account meta fields as LookupItem constants, coded 1 to 9.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: well-known meta field of an account.
 */
public class LkSNMetaFieldType {
    public static final LookupItem FirstName = new LookupItem(1, "First name");
    public static final LookupItem LastName = new LookupItem(2, "Last name");
    /**
     * There are two e-mail fields: EmailAddress1 (3) has the plain label, and EmailAddress2 (4) is
     * labelled as the second address.
     */
    public static final LookupItem EmailAddress1 = new LookupItem(3, "E-mail address");
    public static final LookupItem EmailAddress2 = new LookupItem(4, "Second e-mail address");
    /**
     * Only one address line has a constant, Address1 at 5, followed by the zip code at 6.
     */
    public static final LookupItem Address1 = new LookupItem(5, "Address");
    public static final LookupItem ZipCode = new LookupItem(6, "Zip code");
    public static final LookupItem HomePhone = new LookupItem(7, "Home phone");
    public static final LookupItem BusinessPhone = new LookupItem(8, "Business phone");
    public static final LookupItem Fax = new LookupItem(9, "Fax");
}
