package com.alvorio.ticket.library;

import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;

/**
 * Resource schedules changed in a time range (a resource was held or released): sent as sender of
 * "EVENT_ResourceScheduleChanged" so the open schedules reload.
 */
public class EventResourceScheduleChanged {

    public final JvDate2 dateTimeFrom;
    public final JvDate2 dateTimeTo;

    public EventResourceScheduleChanged(JvDate2 dateTimeFrom, JvDate2 dateTimeTo) {
        this.dateTimeFrom = dateTimeFrom;
        this.dateTimeTo = dateTimeTo;
    }

    public static void dispatch(JvDate2 dateTimeFrom, JvDate2 dateTimeTo) {
        JvEventDispatcher.fire(new EventResourceScheduleChanged(dateTimeFrom, dateTimeTo), "EVENT_ResourceScheduleChanged");
    }
}
