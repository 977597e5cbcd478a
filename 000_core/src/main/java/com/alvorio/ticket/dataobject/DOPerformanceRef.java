/*
 * Describes one performance of an event for lists and cart items. It holds the performance's own
 * id and description, copies of the event, location and access-area identity, its time window with
 * a separate time-zone lookup, its seating settings and a price delta. Every field is a typed
 * field built with this document as its parent, and the class has no logic of its own.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNDeltaPriceType;
import com.alvorio.ticket.lookup.LkSNTimeZone;

/** A performance of an event: when, where, and how it is priced and seated. */
public class DOPerformanceRef extends JvDocument {
    public final FtUUID PerformanceId = new FtUUID(this);
    public final FtUUID PerformanceTypeId = new FtUUID(this);
    public final FtString PerformanceDesc = new FtString(this);
    /**
     * Event id, code, name and picture id are copied onto the performance as flat fields rather
     * than held as a nested event node.
     */
    public final FtUUID EventId = new FtUUID(this);
    public final FtString EventCode = new FtString(this);
    public final FtString EventName = new FtString(this);
    /**
     * The ITL name sits beside EventName as a second, separate string; neither is filled from the
     * other here.
     */
    public final FtString EventNameITL = new FtString(this);
    public final FtUUID EventProfilePictureId = new FtUUID(this);
    /**
     * The zone is kept apart in the TimeZone lookup below, beside these two timestamps.
     */
    public final FtTimestamp DateTimeFrom = new FtTimestamp(this);
    public final FtTimestamp DateTimeTo = new FtTimestamp(this);
    public final FtLookup<LkSNTimeZone> TimeZone = new FtLookup<>(this, LkSNTimeZone.class);
    public final FtUUID LocationId = new FtUUID(this);
    public final FtString LocationCode = new FtString(this);
    public final FtString LocationName = new FtString(this);
    public final FtUUID AccessAreaId = new FtUUID(this);
    public final FtString AccessAreaName = new FtString(this);
    public final FtString MainResourceEntityName = new FtString(this);
    public final FtUUID AccountId = new FtUUID(this);
    /**
     * A flag that goes with SeatMapId and SeatCategoryIDs below; this class does not check that
     * they agree.
     */
    public final FtBoolean SeatAllocation = new FtBoolean(this);
    /** The seat map of a seated performance (a cart item of it shows the map before its seats are held). */
    public final FtUUID SeatMapId = new FtUUID(this);
    /**
     * Category ids are held as strings in a string array, not as FtUUID fields like the other ids
     * here.
     */
    public final FtStringArray SeatCategoryIDs = new FtStringArray(this);
    public final FtInteger SoldOutWarnLimit = new FtInteger(this);
    /**
     * The type lookup and DeltaPriceValue form a pair; nothing in this class applies the value to
     * a price.
     */
    public final FtLookup<LkSNDeltaPriceType> DeltaPriceType = new FtLookup<>(this, LkSNDeltaPriceType.class);
    public final FtCurrency DeltaPriceValue = new FtCurrency(this);

    public DOPerformanceRef() {
    }

    public DOPerformanceRef(JvNode parentNode) {
        super(parentNode);
    }
}
