/*
 * Holds one booked account as a flat set of typed fields. The fields cover who the account is, how
 * it is shown, and whether it is present in the location. Each field is created with this document
 * as its owner, so its value is read and written through that field object.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** An account booked on a performance, with whether it is in the location now. */
public class DOBookedAccountRef extends JvDocument {
    public final FtUUID AccountId = new FtUUID(this);
    public final FtString AccountName = new FtString(this);
    public final FtString CategoryRecursiveName = new FtString(this);
    public final FtString IconName = new FtString(this);
    public final FtBoolean InLocation = new FtBoolean(this);
    public final FtTimestamp LocationLastEntry = new FtTimestamp(this);
    public final FtUUID ProfilePictureId = new FtUUID(this);

    public DOBookedAccountRef() {
    }

    /**
     * Passes the parent node up to JvDocument, so the record is built under that node rather than
     * on its own.
     */
    public DOBookedAccountRef(JvNode parentNode) {
        super(parentNode);
    }
}
