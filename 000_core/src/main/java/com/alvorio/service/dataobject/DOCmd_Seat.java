/*
 * Loads the seat status of one performance. The request names the performance, an account, a hold
 * and a last-update date. The answer lists each seat's free quantity, a new last-update date and
 * allowed envelope IDs. Only the LoadSeatStatus operation is defined, and it sits beside
 * Request.Command.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;

/**
 * The Seat command of the back office: the seat status of a performance.
 */
public class DOCmd_Seat extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtString Command = new FtString(this);
        public final DOLoadSeatStatusRequest LoadSeatStatus = new DOLoadSeatStatusRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The LoadSeatStatus request. */
        public static class DOLoadSeatStatusRequest extends JvNode {
            public final FtUUID AccountId = new FtUUID(this);
            public final FtUUID HoldId = new FtUUID(this);
            /**
             * The request and the answer each carry their own LastUpdate, both as FtDate fields.
             */
            public final FtDate LastUpdate = new FtDate(this);
            public final FtUUID PerformanceId = new FtUUID(this);

            public DOLoadSeatStatusRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOLoadSeatStatusAnswer LoadSeatStatus = new DOLoadSeatStatusAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to LoadSeatStatus. */
        public static class DOLoadSeatStatusAnswer extends JvNode {
            /**
             * Envelope IDs come back as plain strings, not as UUIDs like the other identifiers
             * here.
             */
            public final FtStringArray AllowedEnvelopeIDs = new FtStringArray(this);
            public final FtDate LastUpdate = new FtDate(this);
            public final FtList<DOSeatStatus> SeatList = new FtList<>(this, DOSeatStatus.class, "Seat");

            public DOLoadSeatStatusAnswer(JvNode parentNode) {
                super(parentNode);
            }

            /** A seat status. */
            public static class DOSeatStatus extends JvNode {
                /**
                 * QuantityFree is a count, not a flag, so one seat entry can report more than one
                 * free unit, for example 4.
                 */
                public final FtInteger QuantityFree = new FtInteger(this);
                /**
                 * Seats are keyed by SeatId, and the answer repeats no performance identifier.
                 */
                public final FtUUID SeatId = new FtUUID(this);

                public DOSeatStatus(JvNode parentNode) {
                    super(parentNode);
                }
            }
        }
    }
}
