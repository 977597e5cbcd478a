/*
 * Records one membership activity line: when it was logged, the point kind by name, the code of
 * the entity involved, and an Amount held as a currency value. It keeps no ids.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A membership activity of an account (points earned or spent). */
public class DOMembershipActivity extends JvDocument {
    public final FtTimestamp LogDateTime = new FtTimestamp(this);
    public final FtString MembershipPointName = new FtString(this);
    public final FtString EntityCode = new FtString(this);
    public final FtCurrency Amount = new FtCurrency(this);

    public DOMembershipActivity() {
    }

    public DOMembershipActivity(JvNode parentNode) {
        super(parentNode);
    }
}
