package com.alvorio.cl;

/**
 * The plain IvHR: an object that an owner frees with itself.
 */
public class JvHRObject implements IvHR {
    private final JvHRWrapper hrWrapper;

    public JvHRObject(IvHR owner) {
        hrWrapper = new JvHRWrapper(this, owner);
    }

    @Override
    public JvHRWrapper getHRWrapper() {
        return hrWrapper;
    }

    @Override
    public void freeNotification(IvHR obj) {
    }

    @Override
    public void free() {
        destroy();
    }

    /** Frees what this object owns and tells its listeners; subclasses add their own clean-up. */
    protected void destroy() {
        hrWrapper.destroy();
    }
}
