/*
 * Holds the Boca plugin's settings as typed fields, each created with this document as its owner.
 * The connection fields cover a serial port, a network host and port, and a printer name, with an
 * integer interface kind among them. The second constructor hands a parent node on to JvDocument.
 */
package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/**
 * The settings of the Boca ticket printer plugin: connection (serial, network or printer name)
 * and cutting.
 */
public class DOPlgSettings_Boca extends JvDocument {
    public final FtInteger BaudRate = new FtInteger(this);
    public final FtBoolean CutAllTickets = new FtBoolean(this);
    public final FtString HostName = new FtString(this);
    public final FtInteger HostPort = new FtInteger(this);
    public final FtInteger InterfaceType = new FtInteger(this);
    public final FtString PortName = new FtString(this);
    public final FtString PrinterName = new FtString(this);

    public DOPlgSettings_Boca() {
    }

    /**
     * Hands parentNode to the JvDocument constructor; the no-argument constructor above uses
     * JvDocument's default one.
     */
    public DOPlgSettings_Boca(JvNode parentNode) {
        super(parentNode);
    }
}
