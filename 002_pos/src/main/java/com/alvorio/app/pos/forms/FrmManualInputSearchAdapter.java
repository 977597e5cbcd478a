package com.alvorio.app.pos.forms;

/**
 * No-op listener; extend it and override only the callbacks needed.
 */
public class FrmManualInputSearchAdapter implements IFrmManualInputSearchListener {

    @Override
    public void mediaRead(String barcode) {
        // nothing to do
    }

    @Override
    public void aborted() {
        // nothing to do
    }

}
