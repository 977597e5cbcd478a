package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRObject;

/**
 * An IvChangeListener in the owner tree; override changed().
 */
public class JvChangeAdapter extends JvHRObject implements IvChangeListener {

    public JvChangeAdapter(IvHR owner) {
        super(owner);
    }

    @Override
    public void changed(Object source, Object item) {
    }
}
