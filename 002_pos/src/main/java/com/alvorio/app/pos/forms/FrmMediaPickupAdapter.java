/*
 * Implements both IFrmMediaPickupListener callbacks as empty methods, so a subclass can override
 * only the one it needs.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.ticket.dataobject.DOMediaRef;

public class FrmMediaPickupAdapter implements IFrmMediaPickupListener {
    @Override
    public void mediaRead(String mediaCode, String data, DOMediaRef mediaRef, boolean manualInput) {
        // nothing to do
    }

    @Override
    public void aborted() {
        // nothing to do
    }

}
