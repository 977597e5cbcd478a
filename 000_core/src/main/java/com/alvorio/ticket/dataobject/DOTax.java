package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtFloat;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A tax and how it is computed. */
public class DOTax extends JvDocument {
    public final FtUUID TaxId = new FtUUID(this);
    public final FtString TaxCode = new FtString(this);
    public final FtString TaxName = new FtString(this);
    /** Percent of the net amount, for a tax computed by rate. */
    public final FtFloat TaxRate = new FtFloat(this);
    /** The POS plugin that computes this tax, when it is not computed by rate. */
    public final FtUUID PosPluginId = new FtUUID(this);

    public DOTax() {
    }

    public DOTax(JvNode parentNode) {
        super(parentNode);
    }
}
