package com.alvorio.vcl;

import com.alvorio.cl.IvHR;

/**
 * Hears that a value of a component changed: source is the component, item the new value or the
 * changed item. A listener is an owner-tree object, so that it leaves the component's list when
 * it is freed.
 */
public interface IvChangeListener extends IvHR {
    void changed(Object source, Object item);
}
