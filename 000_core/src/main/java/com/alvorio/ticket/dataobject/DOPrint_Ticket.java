/*
 * Feeds a ticket template. It reuses the receipt's transaction header and adds the ticket data, an
 * account loaded on demand, and the template's resources. The ticket data and template data are
 * JvNode subclasses with only a parentNode constructor, so they exist only as fields of a
 * DOPrint_Ticket. The performance and repository types are JvDocument subclasses with a no-arg
 * constructor as well, and they serve as list elements. DODynAccount turns off the downloaded flag
 * in both constructors so the template parser can load the account later.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** The data of a printed ticket, as the ticket template reads it. */
public class DOPrint_Ticket extends JvDocument {
    /**
     * The same header type that DOPrint_TrnReceipt uses, so ticket and receipt templates read the
     * same transaction fields.
     */
    public final DOPrint_TrnReceipt.DOReceiptTransaction Transaction =
            new DOPrint_TrnReceipt.DOReceiptTransaction(this);
    public final DOPrintTicketData Ticket = new DOPrintTicketData(this);
    /**
     * Starts with the downloaded flag off, so only the account id is expected up front.
     */
    public final DODynAccount DynAccount = new DODynAccount(this);
    public final DOTemplateData Template = new DOTemplateData(this);

    /** The ticket itself. */
    public static class DOPrintTicketData extends JvNode {
        /**
         * Ticket and station serials are integers, while TDSSN and MediaCode are strings.
         */
        public final FtInteger TicketSerial = new FtInteger(this);
        public final FtInteger StationSerial = new FtInteger(this);
        public final FtString TDSSN = new FtString(this);
        public final FtString MediaCode = new FtString(this);
        public final FtString ProductCode = new FtString(this);
        public final FtString ProductName = new FtString(this);
        public final FtCurrency ProductPrice = new FtCurrency(this);
        public final FtString Description = new FtString(this);
        public final FtString OptionsDesc = new FtString(this);
        public final FtInteger GroupQuantity = new FtInteger(this);
        /**
         * All seats are stored as one string, not as a list.
         */
        public final FtString Seats = new FtString(this);
        /**
         * FiscalDate, ValidDateFrom, ValidDateTo and ExpirationDate are dates only; EncodeDateTime
         * is the one timestamp here.
         */
        public final FtDate FiscalDate = new FtDate(this);
        public final FtTimestamp EncodeDateTime = new FtTimestamp(this);
        public final FtDate ValidDateFrom = new FtDate(this);
        public final FtDate ValidDateTo = new FtDate(this);
        public final FtDate ExpirationDate = new FtDate(this);
        public final FtString AccountName = new FtString(this);
        public final FtString AccountFirstName = new FtString(this);
        public final FtString AccountLastName = new FtString(this);
        /**
         * One performance as a single field, plus PerformancesList for several; this class does
         * not fill one from the other.
         */
        public final DOPerformance Performance = new DOPerformance(this);
        public final FtList<DOPerformance> PerformancesList = new FtList<>(this, DOPerformance.class);
        public final FtList<DOMetaDataItem> MetaDataList = new FtList<>(this, DOMetaDataItem.class);
        /**
         * A nested node built with the ticket data as its parent.
         */
        public final DOSiaeFullDetail Siae = new DOSiaeFullDetail(this);

        /**
         * No no-arg constructor: this node can only be created under a parent, as the Ticket field
         * does.
         */
        public DOPrintTicketData(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** Resources of the template. */
    public static class DOTemplateData extends JvNode {
        /**
         * Resources the template looks up by Code; see DORepositoryItem.
         */
        public final FtList<DORepositoryItem> RepositoryList = new FtList<>(this, DORepositoryItem.class);

        /**
         * Like DOPrintTicketData, it exists only as a child of a DOPrint_Ticket.
         */
        public DOTemplateData(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A performance printed on a ticket. */
    public static class DOPerformance extends JvDocument {
        public final FtUUID EventId = new FtUUID(this);
        public final FtString EventCode = new FtString(this);
        public final FtString EventName = new FtString(this);
        public final FtUUID AdmLocationId = new FtUUID(this);
        public final FtString AdmLocationCode = new FtString(this);
        public final FtString AdmLocationName = new FtString(this);
        public final FtTimestamp PerformanceDateTime = new FtTimestamp(this);
        public final FtTimestamp PerformanceDateTimeTo = new FtTimestamp(this);
        /**
         * A duration in minutes stored beside the two timestamps; it is not computed from them
         * here.
         */
        public final FtInteger PerformanceDurationMins = new FtInteger(this);
        public final FtString PerformanceResourceDesc = new FtString(this);

        public DOPerformance() {
        }

        public DOPerformance(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** An image or other resource a template prints, by code. */
    public static class DORepositoryItem extends JvDocument {
        public final FtString Code = new FtString(this);
        /**
         * The resource content held as a string.
         */
        public final FtString DocData = new FtString(this);

        public DORepositoryItem() {
        }

        public DORepositoryItem(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * An account a template refers to by id only: the template parser downloads the rest when it
     * needs it.
     */
    public static class DODynAccount extends DOAccount {
        public DODynAccount() {
            // Runs after the DOAccount base constructor has finished, so the flag is cleared after
            // all account fields exist.
            setDownloaded(false);
        }

        public DODynAccount(JvNode parentNode) {
            super(parentNode);
            // Repeated here because this constructor does not go through the no-arg one; leaving
            // it out would leave nested accounts marked as downloaded.
            setDownloaded(false);
        }
    }

    public DOPrint_Ticket() {
    }

    public DOPrint_Ticket(JvNode parentNode) {
        super(parentNode);
    }
}
