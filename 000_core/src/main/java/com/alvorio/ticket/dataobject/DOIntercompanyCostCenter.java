/*
 * Identifies an intercompany cost center by id and carries its name for display, with no nested
 * records or status.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** An intercompany cost center a payment can be charged to. */
public class DOIntercompanyCostCenter extends JvDocument {
    public final FtUUID IntercompanyCostCenterId = new FtUUID(this);
    public final FtString IntercompanyCostCenterName = new FtString(this);

    public DOIntercompanyCostCenter() {
    }

    public DOIntercompanyCostCenter(JvNode parentNode) {
        super(parentNode);
    }
}
