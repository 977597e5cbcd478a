/*
 * Holds the Star plugin's serial settings in two typed fields, a baud rate and a port name, each
 * owned by this document; the second constructor passes a parent node to JvDocument.
 */
package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/**
 * The settings of the Star printer plugin: its serial port.
 */
public class DOPlgSettings_Star extends JvDocument {
    public final FtInteger BaudRate = new FtInteger(this);
    public final FtString PortName = new FtString(this);

    public DOPlgSettings_Star() {
    }

    public DOPlgSettings_Star(JvNode parentNode) {
        super(parentNode);
    }
}
