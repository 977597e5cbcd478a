/*
 * Describes one recorded use of a ticket as a flat set of fields: typed lookups for the kind of
 * use, the validation outcome and the transaction type, plus display texts taken from the product,
 * event, access area and workstation. Each field is built with this document as its parent, and
 * the second constructor lets the reference sit under another node, such as a list.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNTicketUsageType;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ticket.lookup.LkSNValidateResult;

/** A usage (entry, exit, charge) of a ticket. */
public class DOTicketUsageRef extends JvDocument {
    public final FtUUID TicketUsageId = new FtUUID(this);
    /**
     * Usage kind, validation outcome and transaction type are lookups, so they hold items of the
     * named lookup classes rather than free text.
     */
    public final FtLookup<LkSNTicketUsageType> UsageType = new FtLookup<>(this, LkSNTicketUsageType.class);
    public final FtTimestamp UsageDateTime = new FtTimestamp(this);
    public final FtLookup<LkSNValidateResult> ValidateResult = new FtLookup<>(this, LkSNValidateResult.class);
    public final FtLookup<LkSNTransactionType> TransactionType =
            new FtLookup<>(this, LkSNTransactionType.class);
    public final FtUUID MediaId = new FtUUID(this);
    public final FtString TicketCode = new FtString(this);
    public final FtString ProductName = new FtString(this);
    public final FtString IconName = new FtString(this);
    public final FtString IncProductCode = new FtString(this);
    public final FtString IncProductName = new FtString(this);
    public final FtString EventName = new FtString(this);
    public final FtTimestamp PerfDateTimeFrom = new FtTimestamp(this);
    public final FtString AccessAreaName = new FtString(this);
    public final FtString WorkstationName = new FtString(this);
    /**
     * What the usage took is kept in two separate fields: an amount from a wallet and a count of
     * reward point charges.
     */
    public final FtCurrency WalletCharge = new FtCurrency(this);
    public final FtInteger RewardPointChargesCount = new FtInteger(this);

    public DOTicketUsageRef() {
    }

    public DOTicketUsageRef(JvNode parentNode) {
        super(parentNode);
    }
}
