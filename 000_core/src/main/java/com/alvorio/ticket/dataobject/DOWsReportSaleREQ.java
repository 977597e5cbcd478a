/*
 * Wraps the report period in a nested ReportSale node of two FtDate fields, so the request carries
 * only a first and a last day.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** The request of a sales report: the period. */
public class DOWsReportSaleREQ extends JvDocument {
    public final DOReportSale ReportSale = new DOReportSale(this);

    /** The period of the report. */
    public static class DOReportSale extends JvNode {
        /**
         * Both bounds are dates without a time.
         */
        public final FtDate DateFrom = new FtDate(this);
        public final FtDate DateTo = new FtDate(this);

        public DOReportSale(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOWsReportSaleREQ() {
    }

    public DOWsReportSaleREQ(JvNode parentNode) {
        super(parentNode);
    }
}
