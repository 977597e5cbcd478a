package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DOPerformanceRef;

/**
 * The cached list entity of the performances of an event (entity type PerfEventMonthList).
 */
public class DOEnt_PerformanceList extends DOEntBase {
    public final FtUUID EventId = new FtUUID(this);
    public final FtList<DOPerformanceRef> PerformanceList = new FtList<>(this, DOPerformanceRef.class, "Performance");

    public DOEnt_PerformanceList() {
    }

    public DOEnt_PerformanceList(JvNode parentNode) {
        super(parentNode);
    }
}
