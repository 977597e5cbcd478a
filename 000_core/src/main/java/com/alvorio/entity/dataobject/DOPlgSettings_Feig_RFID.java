package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/**
 * The settings of the Feig RFID reader plugin: its serial port.
 */
public class DOPlgSettings_Feig_RFID extends JvDocument {
    public final FtInteger BaudRate = new FtInteger(this);
    public final FtString PortName = new FtString(this);

    public DOPlgSettings_Feig_RFID() {
    }

    public DOPlgSettings_Feig_RFID(JvNode parentNode) {
        super(parentNode);
    }
}
