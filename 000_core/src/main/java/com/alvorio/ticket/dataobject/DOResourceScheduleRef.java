/*
 * Holds one booking of a resource as a time range with its schedule and serial ids, the entity
 * name, a schedule status and a serial-tracking lookup, and computes nothing.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNResourceScheduleStatus;
import com.alvorio.ticket.lookup.LkSNResourceSerialTrack;

/** A resource booked for a time: its status and the serial handed over. */
public class DOResourceScheduleRef extends JvDocument {
    public final FtTimestamp DateTimeFrom = new FtTimestamp(this);
    public final FtTimestamp DateTimeTo = new FtTimestamp(this);
    public final FtString EntityName = new FtString(this);
    public final FtUUID ResourceScheduleId = new FtUUID(this);
    /**
     * The serial is kept both as its UUID and as its code, so the two fields are set
     * independently.
     */
    public final FtString ResourceSerialCode = new FtString(this);
    public final FtUUID ResourceSerialId = new FtUUID(this);
    public final FtLookup<LkSNResourceScheduleStatus> ScheduleStatus =
            new FtLookup<>(this, LkSNResourceScheduleStatus.class);
    /**
     * SerialTrack uses the same lookup class as DOResourceSerialRef.SerialTrack.
     */
    public final FtLookup<LkSNResourceSerialTrack> SerialTrack =
            new FtLookup<>(this, LkSNResourceSerialTrack.class);

    public DOResourceScheduleRef() {
    }

    public DOResourceScheduleRef(JvNode parentNode) {
        super(parentNode);
    }
}
