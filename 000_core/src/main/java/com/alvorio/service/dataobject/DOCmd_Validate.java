/*
 * Declares the message pair for validating a media code at an access point. The caller fills
 * Request with the code, the redemption point and an operator command, and reads the outcome from
 * Answer. Both halves and every nested group are final fields built when the command is
 * constructed, and each receives its enclosing object as parent. The node tree therefore follows
 * the class nesting, and no group is null once construction ends.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.lookup.LkSNAccessPointOperatorCmd;
import com.alvorio.ticket.lookup.LkSNTicketUsageType;
import com.alvorio.ticket.lookup.LkSNValidateResult;

/**
 * The Validate command of the back office: the validation of a media code at an access point
 * (admission).
 */
public class DOCmd_Validate extends DOCmdBase {
    /**
     * Request and Answer receive this, so both hang off the command node instead of standing
     * alone.
     */
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * Unlike the Upload, Voucher and Workstation requests, this request has no Command field;
         * the media code, redemption point and operator command are its whole input.
         */
        public final FtString MediaCode = new FtString(this);
        public final DORedemptionPoint RedemptionPoint = new DORedemptionPoint(this);
        public final FtLookup<LkSNAccessPointOperatorCmd> OperatorCmd = new FtLookup<>(this, LkSNAccessPointOperatorCmd.class);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** A redemption point. */
        public static class DORedemptionPoint extends JvNode {
            public final FtUUID AccessPointId = new FtUUID(this);
            public final FtString IncProductCode = new FtString(this);
            public final FtLookup<LkSNTicketUsageType> UsageType = new FtLookup<>(this, LkSNTicketUsageType.class);

            public DORedemptionPoint(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final FtString CustomerMsg = new FtString(this);
        public final FtBoolean Flash = new FtBoolean(this);
        public final DOMatch Match = new DOMatch(this);
        public final FtString OperatorMsg = new FtString(this);
        public final FtBoolean OverrideAvailable = new FtBoolean(this);
        public final DOPerformance Performance = new DOPerformance(this);
        public final FtBoolean Reentry = new FtBoolean(this);
        /**
         * ResultCode is a lookup over LkSNValidateResult. CustomerMsg and OperatorMsg are separate
         * strings, and Flash, Reentry and OverrideAvailable are independent booleans beside it.
         */
        public final FtLookup<LkSNValidateResult> ResultCode = new FtLookup<>(this, LkSNValidateResult.class);
        public final DOTicket Ticket = new DOTicket(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** A match. */
        public static class DOMatch extends JvNode {
            /**
             * The matched account is given by UUID and display name, with a portfolio UUID and a
             * profile picture UUID; the picture is referenced by id, not embedded.
             */
            public final FtString AccountDisplayName = new FtString(this);
            public final FtUUID AccountId = new FtUUID(this);
            public final FtUUID PortfolioId = new FtUUID(this);
            public final FtUUID ProfilePictureId = new FtUUID(this);

            public DOMatch(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A performance. */
        public static class DOPerformance extends JvNode {
            public final FtTimestamp DateTimeFrom = new FtTimestamp(this);
            public final FtString EventName = new FtString(this);
            public final FtUUID PerformanceId = new FtUUID(this);

            public DOPerformance(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A ticket. */
        public static class DOTicket extends JvNode {
            public final FtString ProductName = new FtString(this);
            /**
             * The ticket is reported by product name and UUID only; Performance gives the event
             * and start timestamp separately.
             */
            public final FtUUID TicketId = new FtUUID(this);

            public DOTicket(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
