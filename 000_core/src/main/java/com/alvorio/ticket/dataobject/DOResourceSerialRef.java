/*
 * Names one resource serial by its code, with the entity name and a tracking lookup of the same
 * class the schedule reference uses.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNResourceSerialTrack;

/** A serial (a numbered piece) of a resource. */
public class DOResourceSerialRef extends JvDocument {
    public final FtString EntityName = new FtString(this);
    /**
     * HandOverScheduleId has the same UUID type as DOResourceScheduleRef.ResourceScheduleId.
     */
    public final FtUUID HandOverScheduleId = new FtUUID(this);
    public final FtString ResourceSerialCode = new FtString(this);
    public final FtLookup<LkSNResourceSerialTrack> SerialTrack =
            new FtLookup<>(this, LkSNResourceSerialTrack.class);

    public DOResourceSerialRef() {
    }

    public DOResourceSerialRef(JvNode parentNode) {
        super(parentNode);
    }
}
