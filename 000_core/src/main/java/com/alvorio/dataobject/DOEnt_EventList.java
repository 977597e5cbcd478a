package com.alvorio.dataobject;

import com.alvorio.cl.document.JvNode;
import com.alvorio.entity.dataobject.DOEntBase;

/**
 * The cached list entity of the events (the object cache stores it under the event entity type
 * with no id).
 */
public class DOEnt_EventList extends DOEntBase {
    public DOEnt_EventList() {
    }

    public DOEnt_EventList(JvNode parentNode) {
        super(parentNode);
    }
}
