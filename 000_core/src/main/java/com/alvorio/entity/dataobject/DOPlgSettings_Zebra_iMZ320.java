package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/**
 * The settings of the Zebra iMZ320 printer plugin: its serial port.
 */
public class DOPlgSettings_Zebra_iMZ320 extends JvDocument {
    public final FtInteger BaudRate = new FtInteger(this);
    public final FtString PortName = new FtString(this);

    public DOPlgSettings_Zebra_iMZ320() {
    }

    public DOPlgSettings_Zebra_iMZ320(JvNode parentNode) {
        super(parentNode);
    }
}
