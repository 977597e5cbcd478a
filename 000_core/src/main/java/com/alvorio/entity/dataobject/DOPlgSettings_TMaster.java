package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/**
 * The settings of the TMaster admission server: the host its master client connects from (this
 * machine when empty).
 */
public class DOPlgSettings_TMaster extends JvDocument {
    public final FtString MasterHost = new FtString(this);

    public DOPlgSettings_TMaster() {
    }

    public DOPlgSettings_TMaster(JvNode parentNode) {
        super(parentNode);
    }
}
