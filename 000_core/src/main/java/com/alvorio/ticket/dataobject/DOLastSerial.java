package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNEntityType;

/** The last serial given to an entity type in a period, kept by the workstation. */
public class DOLastSerial extends JvDocument {
    public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
    public final FtString PeriodRef = new FtString(this);
    public final FtInteger Serial = new FtInteger(this);

    public DOLastSerial() {
    }

    public DOLastSerial(JvNode parentNode) {
        super(parentNode);
    }
}
