package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DOEvent;

/**
 * An event entity: the event document loaded by id.
 */
public class DOEnt_Event extends DOEntBase {
    public final DOEvent Event = new DOEvent(this);

    public DOEnt_Event() {
    }

    public DOEnt_Event(JvNode parentNode) {
        super(parentNode);
    }
}
