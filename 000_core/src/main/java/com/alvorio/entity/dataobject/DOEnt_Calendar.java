package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DOCalendar;

/**
 * A calendar entity: the calendar document loaded by id.
 */
public class DOEnt_Calendar extends DOEntBase {
    public final DOCalendar Calendar = new DOCalendar(this);

    public DOEnt_Calendar() {
    }

    public DOEnt_Calendar(JvNode parentNode) {
        super(parentNode);
    }
}
