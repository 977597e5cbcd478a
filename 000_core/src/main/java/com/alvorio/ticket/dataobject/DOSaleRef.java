/*
 * Summarises a sale for a row of a list. It holds the sale's id and code and two statuses from
 * different lookups: the ticket sale status and a common status from the general library. It also
 * holds the event and performance the sale is for, the total and five progress flags.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LkCommonStatus;
import com.alvorio.ticket.lookup.LkSNSaleStatus;

/** A sale in a list of sales. */
public class DOSaleRef extends JvDocument {
    public final FtUUID SaleId = new FtUUID(this);
    public final FtString SaleCode = new FtString(this);
    public final FtLookup<LkSNSaleStatus> SaleStatus = new FtLookup<>(this, LkSNSaleStatus.class);
    public final FtLookup<LkCommonStatus> CommonStatus = new FtLookup<>(this, LkCommonStatus.class);
    public final FtString EventName = new FtString(this);
    public final FtUUID PerformanceId = new FtUUID(this);
    public final FtTimestamp PerformanceDateTime = new FtTimestamp(this);
    public final FtBoolean MultiPerformance = new FtBoolean(this);
    public final FtCurrency TotalAmount = new FtCurrency(this);
    /**
     * The five flags are separate booleans, so any combination can be stored; the class does not
     * order them into stages.
     */
    public final FtBoolean Approved = new FtBoolean(this);
    public final FtBoolean Paid = new FtBoolean(this);
    public final FtBoolean Encoded = new FtBoolean(this);
    public final FtBoolean Validated = new FtBoolean(this);
    public final FtBoolean Completed = new FtBoolean(this);

    public DOSaleRef() {
    }

    public DOSaleRef(JvNode parentNode) {
        super(parentNode);
    }
}
