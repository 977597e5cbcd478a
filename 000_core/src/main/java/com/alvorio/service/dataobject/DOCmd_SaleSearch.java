/*
 * Carries a paged, filtered sale search. The caller sets filters, sorting and paging on Request,
 * and Answer returns one page of DOSaleRef items with the count over all pages, which
 * getTotalRecordCount reads. Request and Answer are final and built with the command as parent at
 * construction, so both exist before any value is set.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtIntArray;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOSaleRef;

/**
 * The SaleSearch command of the back office: the search of sales (reservations) with its filters
 * and paging.
 */
public class DOCmd_SaleSearch extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** The number of sales found over all pages. */
    public int getTotalRecordCount() {
        // Reads the count straight from the answer node, so it reflects the last answer filled in;
        // with RecordPerPage 20 and a total of 45, the sales span 3 pages.
        return Answer.TotalRecordCount.getInt();
    }

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtUUID AccountId = new FtUUID(this);
        /**
         * State filters come in pairs (Approved and NotApproved, Completed and NotCompleted, and
         * likewise Encoded, Paid, Printed and Validated with their Not forms), each a separate
         * flag rather than one value per state.
         */
        public final FtBoolean Approved = new FtBoolean(this);
        public final FtString BatchDate = new FtString(this);
        public final FtString BatchNumber = new FtString(this);
        public final FtBoolean Completed = new FtBoolean(this);
        public final FtBoolean Encoded = new FtBoolean(this);
        public final FtDate FromDate = new FtDate(this);
        public final FtString FullText = new FtString(this);
        public final FtBoolean NotApproved = new FtBoolean(this);
        public final FtBoolean NotCompleted = new FtBoolean(this);
        public final FtBoolean NotEncoded = new FtBoolean(this);
        public final FtBoolean NotPaid = new FtBoolean(this);
        public final FtBoolean NotPrinted = new FtBoolean(this);
        public final FtBoolean NotValidated = new FtBoolean(this);
        /**
         * PagePos and RecordPerPage pick the page, while the answer's TotalRecordCount counts
         * matches over all pages, not the rows of this page.
         */
        public final FtInteger PagePos = new FtInteger(this);
        public final FtBoolean Paid = new FtBoolean(this);
        public final FtDate PerformanceDateFrom = new FtDate(this);
        public final FtDate PerformanceDateTo = new FtDate(this);
        /**
         * Performance times travel as strings, unlike the performance dates beside them, which are
         * FtDate fields.
         */
        public final FtString PerformanceTimeFrom = new FtString(this);
        public final FtString PerformanceTimeTo = new FtString(this);
        public final FtBoolean Printed = new FtBoolean(this);
        public final FtInteger RecordPerPage = new FtInteger(this);
        public final FtString SaleCode = new FtString(this);
        public final FtBoolean SortAscending = new FtBoolean(this);
        public final FtString SortFields = new FtString(this);
        /**
         * Status is an integer array, so several status codes can be sent at once.
         */
        public final FtIntArray Status = new FtIntArray(this);
        public final FtDate ToDate = new FtDate(this);
        public final FtBoolean Validated = new FtBoolean(this);
        public final FtUUID EventId = new FtUUID(this);
        public final FtUUID LocationId = new FtUUID(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** What the back office answers: one page of sales and the count over all pages. */
    public static class DOAnswer extends JvNode {
        public final FtList<DOSaleRef> SaleList = new FtList<>(this, DOSaleRef.class, "Sale");
        public final FtInteger TotalRecordCount = new FtInteger(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }
    }
}
