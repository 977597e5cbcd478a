package com.alvorio.forms;

/**
 * Hears how a FrmInput ended: done with the text entered, or aborted. Both do nothing here, so a
 * caller overrides what it needs.
 */
public class FrmInputAdapter {
    public void done(String text) {
    }

    public void aborted() {
    }
}
