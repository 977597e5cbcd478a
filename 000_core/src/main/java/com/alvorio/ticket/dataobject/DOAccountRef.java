/*
 * Declares a flat summary of an account for lists: identifiers, status, names, contact text,
 * category path, counts and related location ids, with no nested groups. As a JvDocument it can be
 * built standalone or under a parent node.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNAccountStatus;
import com.alvorio.ticket.lookup.LkSNEntityType;

/** An account in a list of accounts (search results, waiters, relations). */
public class DOAccountRef extends JvDocument {
    public final FtString AccountCode = new FtString(this);
    public final FtUUID AccountId = new FtUUID(this);
    public final FtLookup<LkSNAccountStatus> AccountStatus = new FtLookup<>(this, LkSNAccountStatus.class);
    /**
     * This only counts templates; none are embedded in this summary.
     */
    public final FtInteger BiometricTemplateCount = new FtInteger(this);
    /**
     * CalcAddress and CalcPhones are single strings, not structured address or phone records.
     */
    public final FtString CalcAddress = new FtString(this);
    public final FtString CalcPhones = new FtString(this);
    public final FtString CategoryRecursiveName = new FtString(this);
    public final FtString DisplayName = new FtString(this);
    public final FtString EmailAddress = new FtString(this);
    public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
    public final FtString FirstName = new FtString(this);
    public final FtString IconName = new FtString(this);
    public final FtString LastName = new FtString(this);
    public final FtInteger NoteCount = new FtInteger(this);
    public final FtUUID ProfilePictureId = new FtUUID(this);
    /**
     * Location ids come as a string array, not as UUID fields.
     */
    public final FtStringArray RelatedLocationIDs = new FtStringArray(this);

    public DOAccountRef() {
    }

    public DOAccountRef(JvNode parentNode) {
        super(parentNode);
    }
}
