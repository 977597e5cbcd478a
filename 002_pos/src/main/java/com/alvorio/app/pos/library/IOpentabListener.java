/*
 * Callback for components that react when the opentab list or the table list is refreshed.
 */
package com.alvorio.app.pos.library;

import com.alvorio.cl.IvHR;
import com.alvorio.ticket.dataobject.DOOpentabRef;
import com.alvorio.ticket.dataobject.DOOpentabTable;

import java.util.List;

public interface IOpentabListener extends IvHR {
    void opentabListRefreshed(List<DOOpentabRef> list);
    void tableListRefreshed(List<DOOpentabTable> list);
}
