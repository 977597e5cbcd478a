/*
 * Holds the Stimare plugin's settings as typed fields, each created with this document as its
 * owner. The connection fields are serial, network and an integer interface kind, like the Boca
 * settings but with no printer name. The second constructor hands a parent node to JvDocument.
 */
package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/**
 * The settings of the Stimare ticket printer plugin: connection, cutting and RFID encoding.
 */
public class DOPlgSettings_Stimare extends JvDocument {
    public final FtInteger BaudRate = new FtInteger(this);
    public final FtBoolean CutAllTickets = new FtBoolean(this);
    public final FtString HostName = new FtString(this);
    public final FtInteger HostPort = new FtInteger(this);
    public final FtInteger InterfaceType = new FtInteger(this);
    public final FtString PortName = new FtString(this);
    /**
     * A flag for RFID encoding, a field the Boca settings lack.
     */
    public final FtBoolean RFIDEnabled = new FtBoolean(this);

    public DOPlgSettings_Stimare() {
    }

    public DOPlgSettings_Stimare(JvNode parentNode) {
        super(parentNode);
    }
}
