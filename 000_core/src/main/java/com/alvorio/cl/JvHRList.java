/*
 * An ArrayList of IvHR items that registers itself with each added item's wrapper, so a freed item
 * calls freeNotification and drops out of the list. The list is itself an IvHR owned through its
 * own wrapper. The read/write lock is not taken by add, remove or free, which use the object
 * monitor; callers take it around their own iteration or bulk changes.
 */
package com.alvorio.cl;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A list of IvHR objects that drops each item when it is freed.
 */
public class JvHRList<T extends IvHR> extends ArrayList<T> implements IvHR {
    private final JvHRWrapper hrWrapper;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public JvHRList(IvHR owner) {
        hrWrapper = new JvHRWrapper(this, owner);
    }

    @Override
    public synchronized boolean add(T item) {
        if (item != null && item.getHRWrapper() != null)
            item.getHRWrapper().addFreeNotification(this);
        return super.add(item);
    }

    @Override
    public synchronized boolean remove(Object item) {
        if (item instanceof IvHR && ((IvHR) item).getHRWrapper() != null)
            ((IvHR) item).getHRWrapper().removeFreeNotification(this);
        return super.remove(item);
    }

    public void writeLock() {
        lock.writeLock().lock();
    }

    public void writeUnlock() {
        lock.writeLock().unlock();
    }

    public void readLock() {
        lock.readLock().lock();
    }

    public void readUnlock() {
        lock.readLock().unlock();
    }

    @Override
    public JvHRWrapper getHRWrapper() {
        return hrWrapper;
    }

    @Override
    public synchronized void freeNotification(IvHR obj) {
        // The freed item's wrapper has already cleared its notify list, so a plain super.remove is
        // enough and skips unregistering.
        super.remove(obj);
    }

    @Override
    public void free() {
        synchronized (this) {
            // Unregistering first means items freed later no longer call back into a freed list;
            // the items themselves stay in it.
            for (T item : this) {
                if (item != null && item.getHRWrapper() != null)
                    item.getHRWrapper().removeFreeNotification(this);
            }
        }
        // Runs outside the monitor, so owned objects and listeners called during destroy can call
        // back into the list without holding its lock.
        hrWrapper.destroy();
    }
}
