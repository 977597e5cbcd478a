package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DOSeatMap;

/**
 * A seat map entity: the seat map document loaded by id.
 */
public class DOEnt_SeatMap extends DOEntBase {
    public final DOSeatMap SeatMap = new DOSeatMap(this);

    public DOEnt_SeatMap() {
    }

    public DOEnt_SeatMap(JvNode parentNode) {
        super(parentNode);
    }
}
