/*
 * Describes one ticket as a JvDocument: ids, two status lookups, product, group option and
 * quantity, unit amounts, codes, encode times and performances. Each performance entry is a nested
 * DOTicketPerformanceRef holding a DOPerformanceRef node and the seat.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LkCommonStatus;
import com.alvorio.ticket.lookup.LkSNGroupTicketOption;
import com.alvorio.ticket.lookup.LkSNTicketStatus;

/** A ticket in a list of tickets, and the ticket a print creates. */
public class DOTicketRef extends JvDocument {
    public final FtUUID TicketId = new FtUUID(this);
    public final FtInteger TicketSerial = new FtInteger(this);
    /**
     * TicketStatus and CommonStatus are separate lookups that nothing in this class ties together.
     */
    public final FtLookup<LkSNTicketStatus> TicketStatus = new FtLookup<>(this, LkSNTicketStatus.class);
    public final FtLookup<LkCommonStatus> CommonStatus = new FtLookup<>(this, LkCommonStatus.class);
    public final FtUUID ProductId = new FtUUID(this);
    public final FtString ProductName = new FtString(this);
    public final FtString OptionsDesc = new FtString(this);
    public final FtLookup<LkSNGroupTicketOption> GroupTicketOption =
            new FtLookup<>(this, LkSNGroupTicketOption.class);
    public final FtInteger GroupQuantity = new FtInteger(this);
    public final FtCurrency UnitAmount = new FtCurrency(this);
    public final FtCurrency UnitTax = new FtCurrency(this);
    public final FtString Barcode = new FtString(this);
    public final FtStringArray MediaCodes = new FtStringArray(this);
    /**
     * MediaCodes and ExtMediaCodes are separate arrays, so a code in one is not implied in the
     * other.
     */
    public final FtStringArray ExtMediaCodes = new FtStringArray(this);
    public final FtTimestamp EncodeDateTime = new FtTimestamp(this);
    /**
     * The fiscal date is its own field, not derived from EncodeDateTime, so the two are not kept
     * consistent here.
     */
    public final FtDate EncodeFiscalDate = new FtDate(this);
    /** Ids of the performances the ticket is for. */
    public final FtStringArray Performances = new FtStringArray(this);
    /**
     * Performances holds only ids while this list holds full entries; the class does not keep the
     * two in step.
     */
    public final FtList<DOTicketPerformanceRef> PerformanceList =
            new FtList<>(this, DOTicketPerformanceRef.class);

    /** A performance of a ticket, with the seat. */
    public static class DOTicketPerformanceRef extends JvDocument {
        public final DOPerformanceRef Performance = new DOPerformanceRef(this);
        public final FtUUID SeatCategoryId = new FtUUID(this);
        public final FtString SeatSectorName = new FtString(this);
        /**
         * Row and column are strings, so seat labels that are not numbers fit.
         */
        public final FtString SeatRow = new FtString(this);
        public final FtString SeatCol = new FtString(this);

        public DOTicketPerformanceRef() {
        }

        public DOTicketPerformanceRef(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOTicketRef() {
    }

    public DOTicketRef(JvNode parentNode) {
        super(parentNode);
    }
}
