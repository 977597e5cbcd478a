package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/**
 * The settings of the virtual printer plugin: how often a print fails and whether it
 * simulates reading the media.
 */
public class DOPlgSettings_VirtualPrinter extends JvDocument {
    public final FtInteger FailureRatio = new FtInteger(this);
    public final FtBoolean SimulateMediaRead = new FtBoolean(this);

    public DOPlgSettings_VirtualPrinter() {
    }

    public DOPlgSettings_VirtualPrinter(JvNode parentNode) {
        super(parentNode);
    }
}
