/*
 * Describes one table by id and name, with a Quantity count and two independent statuses: a
 * general CommonStatus and a table-specific TableStatus.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LkCommonStatus;
import com.alvorio.ticket.lookup.LkSNTableStatus;

/** A table that open tabs are taken at. */
public class DOOpentabTable extends JvDocument {
    public final FtLookup<LkCommonStatus> CommonStatus = new FtLookup<>(this, LkCommonStatus.class);
    public final FtInteger Quantity = new FtInteger(this);
    /**
     * TableId has the same type as DOOpentabRef.TableId, the field a tab uses to point at its
     * table.
     */
    public final FtUUID TableId = new FtUUID(this);
    public final FtString TableName = new FtString(this);
    public final FtLookup<LkSNTableStatus> TableStatus = new FtLookup<>(this, LkSNTableStatus.class);

    public DOOpentabTable() {
    }

    public DOOpentabTable(JvNode parentNode) {
        super(parentNode);
    }
}
