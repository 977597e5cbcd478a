/*
 * Describes an open tab by id, code, description and status. It also holds the tab's time span,
 * item count, party size and total, and the table, waiter and sale tied to it, each by an id with
 * a name or code.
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
import com.alvorio.ticket.lookup.LkSNOpentabStatus;

/** An open tab (an order kept open at a table) in a list, and the tab the cart works on. */
public class DOOpentabRef extends JvDocument {
    public final FtTimestamp DateTimeFrom = new FtTimestamp(this);
    public final FtTimestamp DateTimeTo = new FtTimestamp(this);
    public final FtInteger ItemCount = new FtInteger(this);
    public final FtString OpentabCode = new FtString(this);
    public final FtString OpentabDesc = new FtString(this);
    public final FtUUID OpentabId = new FtUUID(this);
    /**
     * OpentabPrefix and OpentabSerial are kept as strings beside the full OpentabCode; nothing in
     * this class joins them.
     */
    public final FtString OpentabPrefix = new FtString(this);
    public final FtString OpentabSerial = new FtString(this);
    public final FtLookup<LkSNOpentabStatus> OpentabStatus = new FtLookup<>(this, LkSNOpentabStatus.class);
    /**
     * Owner is free text, unlike WaiterId and WaiterName, which pair an id with a name.
     */
    public final FtString Owner = new FtString(this);
    public final FtInteger PartyNumber = new FtInteger(this);
    /**
     * SaleId, SaleCode and SaleDateTime tie the tab to a sale.
     */
    public final FtString SaleCode = new FtString(this);
    public final FtTimestamp SaleDateTime = new FtTimestamp(this);
    public final FtUUID SaleId = new FtUUID(this);
    public final FtUUID TableId = new FtUUID(this);
    public final FtString TableName = new FtString(this);
    public final FtCurrency TotalAmount = new FtCurrency(this);
    public final FtUUID WaiterId = new FtUUID(this);
    public final FtString WaiterName = new FtString(this);

    public DOOpentabRef() {
    }

    public DOOpentabRef(JvNode parentNode) {
        super(parentNode);
    }
}
