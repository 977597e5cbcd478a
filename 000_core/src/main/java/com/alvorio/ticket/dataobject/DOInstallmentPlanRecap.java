/*
 * Summarizes an installment plan. It holds the plan's id, code and name, the id of the calendar it
 * follows, the EnabledPOS flag, and a validity range of two dates.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** An installment plan a product may be paid with. */
public class DOInstallmentPlanRecap extends JvDocument {
    public final FtUUID InstallmentPlanId = new FtUUID(this);
    public final FtString InstallmentPlanCode = new FtString(this);
    public final FtString InstallmentPlanName = new FtString(this);
    /**
     * CalendarId refers to a calendar by id instead of nesting the calendar record here.
     */
    public final FtUUID CalendarId = new FtUUID(this);
    public final FtBoolean EnabledPOS = new FtBoolean(this);
    public final FtDate ValidDateFrom = new FtDate(this);
    public final FtDate ValidDateTo = new FtDate(this);

    public DOInstallmentPlanRecap() {
    }

    public DOInstallmentPlanRecap(JvNode parentNode) {
        super(parentNode);
    }
}
