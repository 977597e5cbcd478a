package com.alvorio.cl;

import com.alvorio.cl.document.JvNode;

/**
 * A data change listener in the owner tree: once its owner is freed, nodes stop calling it.
 * Override dataChanged.
 */
public class JvDataChangeAdapter extends JvHRObject implements IvDataChangeListener {
    public JvDataChangeAdapter(IvHR owner) {
        super(owner);
    }

    @Override
    public void dataChanged(Object source, JvNode field) {
    }
}
