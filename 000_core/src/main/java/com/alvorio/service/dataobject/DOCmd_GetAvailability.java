/*
 * Declares the availability exchange for one performance. The request names the performance by id,
 * and the answer returns a list of availability rows. Each row pairs an attribute item, by id and
 * name, with free and maximum quantities and a seat category colour.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;

/**
 * The GetAvailability command of the back office: the seat availability of a performance.
 */
public class DOCmd_GetAvailability extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtUUID PerformanceId = new FtUUID(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        /**
         * DOAvailability is nested inside DOAnswer, so outside code names it
         * DOAnswer.DOAvailability, and the list builds its entries from that class.
         */
        public final FtList<DOAvailability> AvailabilityList = new FtList<>(this, DOAvailability.class, "Availability");

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** An availability. */
        public static class DOAvailability extends JvNode {
            public final FtUUID AttributeItemId = new FtUUID(this);
            public final FtString AttributeItemName = new FtString(this);
            /**
             * Each row carries its own performance id, beside the one sent in the request.
             */
            public final FtUUID PerformanceId = new FtUUID(this);
            /**
             * QuantityFree and QuantityMax are separate plain integers, and no range is set on
             * either of them here.
             */
            public final FtInteger QuantityFree = new FtInteger(this);
            public final FtInteger QuantityMax = new FtInteger(this);
            public final FtString SeatCategoryColor = new FtString(this);

            public DOAvailability(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
