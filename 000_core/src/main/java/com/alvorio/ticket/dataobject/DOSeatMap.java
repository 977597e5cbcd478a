/*
 * Describes a seat map as a canvas with integer width and height, a background referenced by
 * repository id, and a list of seats. Each seat carries its own floating-point position, size and
 * rotation, its row and column as text, a sequence number and the ids of its category, sector and
 * envelope.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtFloat;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A seat map: its size, background and seats. */
public class DOSeatMap extends JvDocument {
    public final FtUUID BackgroundRepositoryId = new FtUUID(this);
    public final FtInteger Height = new FtInteger(this);
    public final FtList<DOSeat> SeatList = new FtList<>(this, DOSeat.class);
    public final FtInteger Width = new FtInteger(this);

    /** A seat of the map, where it is drawn and which category and sector it belongs to. */
    public static class DOSeat extends JvDocument {
        public final FtString Col = new FtString(this);
        public final FtFloat Height = new FtFloat(this);
        public final FtFloat Rotation = new FtFloat(this);
        public final FtString Row = new FtString(this);
        public final FtUUID SeatCategoryId = new FtUUID(this);
        public final FtUUID SeatEnvelopeId = new FtUUID(this);
        public final FtUUID SeatId = new FtUUID(this);
        public final FtUUID SeatSectorId = new FtUUID(this);
        public final FtInteger SeqNumber = new FtInteger(this);
        public final FtFloat Width = new FtFloat(this);
        /**
         * A seat's X, Y, Width, Height and Rotation are floats while the map's size is integer, so
         * a seat's position can fall between the whole numbers of the map's size.
         */
        public final FtFloat X = new FtFloat(this);
        public final FtFloat Y = new FtFloat(this);

        public DOSeat() {
        }

        public DOSeat(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOSeatMap() {
    }

    public DOSeatMap(JvNode parentNode) {
        super(parentNode);
    }
}
