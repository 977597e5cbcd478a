/*
 * Describes a lock by its own LockId and a timestamp, while the entity, user and workstation
 * appear only as display strings, not as ids. Either constructor builds it, alone or under a
 * parent node.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** Who holds the lock on an entity, and since when. */
public class DOLockInfo extends JvDocument {
    public final FtString EntityDesc = new FtString(this);
    public final FtTimestamp LockDateTime = new FtTimestamp(this);
    public final FtUUID LockId = new FtUUID(this);
    public final FtString UserAccountName = new FtString(this);
    public final FtString WorkstationName = new FtString(this);

    public DOLockInfo() {
    }

    public DOLockInfo(JvNode parentNode) {
        super(parentNode);
    }
}
