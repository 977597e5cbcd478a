/*
 * Describes the resource command as a fixed tree. It has six operations: hand-over lookup, product
 * availability, hand-over, hold, hold release and schedule search. The Request and Answer nodes
 * are built with the command as parent, and each builds one node per operation, also eagerly, so
 * all operation nodes exist at once. Hold answers come back as a DOResourceHold object, while
 * HoldRelease takes hold IDs as plain strings, and HoldRelease has an answer node with no fields.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOResourceAvailSlot;
import com.alvorio.ticket.dataobject.DOResourceHold;
import com.alvorio.ticket.dataobject.DOResourceScheduleRef;
import com.alvorio.ticket.dataobject.DOResourceSerialRef;

/**
 * The Resource command of the back office: resources: availability, holds, hand-over and return.
 */
public class DOCmd_Resource extends DOCmdBase {
    /**
     * Request and Answer are final and built in field order at construction, with the command as
     * parent of both.
     */
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * Kept beside six operation nodes that are all built here regardless of its value.
         */
        public final FtString Command = new FtString(this);
        public final DOGetHandedOverRequest GetHandedOver = new DOGetHandedOverRequest(this);
        public final DOGetProductResourceAvailabilityRequest GetProductResourceAvailability = new DOGetProductResourceAvailabilityRequest(this);
        public final DOHandOverRequest HandOver = new DOHandOverRequest(this);
        public final DOHoldRequest Hold = new DOHoldRequest(this);
        public final DOHoldReleaseRequest HoldRelease = new DOHoldReleaseRequest(this);
        public final DOSearchScheduleRequest SearchSchedule = new DOSearchScheduleRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The GetHandedOver request. */
        public static class DOGetHandedOverRequest extends JvNode {
            /**
             * Hand-over lookups are keyed by a media code string, and the answer is a list of
             * DOResourceSerialRef entries.
             */
            public final FtString MediaCode = new FtString(this);

            public DOGetHandedOverRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The GetProductResourceAvailability request. */
        public static class DOGetProductResourceAvailabilityRequest extends JvNode {
            /**
             * The availability range uses FtDate, date only, unlike Hold, which uses FtTimestamp;
             * whether the ends are inclusive is not set by this class.
             */
            public final FtDate DateFrom = new FtDate(this);
            public final FtDate DateTo = new FtDate(this);
            public final FtUUID ProductId = new FtUUID(this);

            public DOGetProductResourceAvailabilityRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The HandOver request. */
        public static class DOHandOverRequest extends JvNode {
            /**
             * Hand-over pairs a schedule UUID with a serial code string; the answer returns the
             * serial as a UUID in ResourceSerialId.
             */
            public final FtUUID ResourceScheduleId = new FtUUID(this);
            public final FtString SerialCode = new FtString(this);

            public DOHandOverRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The Hold request. */
        public static class DOHoldRequest extends JvNode {
            /**
             * Timestamps give the hold a time of day, not just a date. This class does not check
             * that DateTimeFrom comes before DateTimeTo.
             */
            public final FtTimestamp DateTimeFrom = new FtTimestamp(this);
            public final FtTimestamp DateTimeTo = new FtTimestamp(this);
            public final FtUUID ProductId = new FtUUID(this);
            /**
             * An integer count with no range check here, so zero or negative values are not
             * rejected by this node.
             */
            public final FtInteger Quantity = new FtInteger(this);

            public DOHoldRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The HoldRelease request. */
        public static class DOHoldReleaseRequest extends JvNode {
            /**
             * Hold IDs travel as a string array, so one release can name several holds at once; an
             * empty array is not rejected here.
             */
            public final FtStringArray ResourceHoldIDs = new FtStringArray(this);

            public DOHoldReleaseRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The SearchSchedule request. */
        public static class DOSearchScheduleRequest extends JvNode {
            /**
             * Same date-only range type as availability, combined with a media code instead of a
             * product ID.
             */
            public final FtDate DateFrom = new FtDate(this);
            public final FtDate DateTo = new FtDate(this);
            public final FtString MediaCode = new FtString(this);

            public DOSearchScheduleRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        /**
         * Six answer nodes matching the six request operations, all built eagerly with this answer
         * as parent.
         */
        public final DOGetHandedOverAnswer GetHandedOver = new DOGetHandedOverAnswer(this);
        public final DOGetProductResourceAvailabilityAnswer GetProductResourceAvailability = new DOGetProductResourceAvailabilityAnswer(this);
        public final DOHandOverAnswer HandOver = new DOHandOverAnswer(this);
        public final DOHoldAnswer Hold = new DOHoldAnswer(this);
        public final DOHoldReleaseAnswer HoldRelease = new DOHoldReleaseAnswer(this);
        public final DOSearchScheduleAnswer SearchSchedule = new DOSearchScheduleAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to GetHandedOver. */
        public static class DOGetHandedOverAnswer extends JvNode {
            /**
             * A list with any number of entries; the item class is passed because generic
             * arguments are erased at run time.
             */
            public final FtList<DOResourceSerialRef> ResourceList = new FtList<>(this, DOResourceSerialRef.class, "Resource");

            public DOGetHandedOverAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to HoldRelease. */
        public static class DOHoldReleaseAnswer extends JvNode {
            /**
             * This answer carries no fields of its own, so HoldRelease returns only the presence
             * of this node.
             */
            public DOHoldReleaseAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to SearchSchedule. */
        public static class DOSearchScheduleAnswer extends JvNode {
            /**
             * Account and portfolio fields sit flat on the answer, beside the schedule list.
             */
            public final FtUUID AccountId = new FtUUID(this);
            public final FtString AccountName = new FtString(this);
            public final FtString MediaCalcCode = new FtString(this);
            public final FtUUID PortfolioId = new FtUUID(this);
            /**
             * Schedule entries use the DOResourceScheduleRef type, whose IDs are what the HandOver
             * request's ResourceScheduleId field takes.
             */
            public final FtList<DOResourceScheduleRef> ScheduleList = new FtList<>(this, DOResourceScheduleRef.class, "Schedule");

            public DOSearchScheduleAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to GetProductResourceAvailability. */
        public static class DOGetProductResourceAvailabilityAnswer extends JvNode {
            /**
             * Availability entries are DOResourceAvailSlot nodes, one per list item, under the
             * name "Avail".
             */
            public final FtList<DOResourceAvailSlot> AvailList = new FtList<>(this, DOResourceAvailSlot.class, "Avail");

            public DOGetProductResourceAvailabilityAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to HandOver. */
        public static class DOHandOverAnswer extends JvNode {
            /**
             * A single UUID, unlike the GetHandedOver answer, which returns a list of serial
             * references.
             */
            public final FtUUID ResourceSerialId = new FtUUID(this);

            public DOHandOverAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to Hold. */
        public static class DOHoldAnswer extends JvNode {
            /**
             * The hold comes back as a full DOResourceHold node built as a child here, not as a
             * bare ID.
             */
            public final DOResourceHold ResourceHold = new DOResourceHold(this);

            public DOHoldAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
