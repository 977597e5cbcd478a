/*
 * Collects what a box deposit receipt prints: the box, one deposit, the user and workstation names
 * and the print time, each a field built with this receipt as parent.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** The data of a box deposit receipt. */
public class DOPrint_BoxReceipt extends JvDocument {
    public final DOBox Box = new DOBox(this);
    /**
     * Uses DOBox's nested deposit type, but as a field of the receipt rather than inside Box.
     */
    public final DOBox.DOBoxDeposit Deposit = new DOBox.DOBoxDeposit(this);
    public final FtString UserName = new FtString(this);
    public final FtString WorkstationName = new FtString(this);
    public final FtTimestamp PrintDateTime = new FtTimestamp(this);

    public DOPrint_BoxReceipt() {
    }

    public DOPrint_BoxReceipt(JvNode parentNode) {
        super(parentNode);
    }
}
