package com.alvorio;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;

/**
 * An event listener that lives in the owner tree: it is freed with its owner, and the dispatcher
 * drops it then. Subclasses implement event().
 */
public abstract class JvEventAdapter extends JvHRObject implements JvEventDispatcher.Listener {

    public JvEventAdapter(IvHR owner) {
        super(owner);
    }
}
