/*
 * No-op IFrmAccountPickup, so a caller can override only the done or aborted callback it needs.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.ticket.dataobject.DOAccountRef;

public class FrmAccountPickupAdapter implements IFrmAccountPickup {

    @Override
    public void done(DOAccountRef account) {
    }

    @Override
    public void aborted() {
    }

}
