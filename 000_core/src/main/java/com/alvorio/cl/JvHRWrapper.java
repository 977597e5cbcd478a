/*
 * Holds one object's place in an ownership tree: its owner, the objects it owns and the objects to
 * notify when it is freed. setOwner moves the object from the old owner's owned list to the new
 * one's. destroy frees the owned objects, notifies the registered objects, detaches from the owner
 * and then tells the owner. The destroying flag makes any later or re-entrant destroy call return
 * at once.
 */
package com.alvorio.cl;

import java.util.ArrayList;
import java.util.List;

/**
 * The owner-tree bookkeeping of one IvHR: its owner, what it owns and who wants to hear when it is
 * freed.
 */
public class JvHRWrapper {
    private final IvHR self;
    private IvHR owner = null;
    private final List<IvHR> owned = new ArrayList<>();
    private final List<IvHR> notifyList = new ArrayList<>();
    /**
     * destroying is set when destroy begins and destroyed when it ends; isDestroyed reports true
     * for either.
     */
    private boolean destroying = false;
    private boolean destroyed = false;

    public JvHRWrapper(IvHR self) {
        this.self = self;
    }

    public JvHRWrapper(IvHR self, IvHR owner) {
        this(self);
        setOwner(owner);
    }

    public IvHR getOwner() {
        return owner;
    }

    /**
     * With a null newOwner, the object only leaves its old owner.
     */
    public synchronized void setOwner(IvHR newOwner) {
        if (owner != null && owner.getHRWrapper() != null)
            owner.getHRWrapper().removeOwned(self);
        owner = newOwner;
        if (owner != null && owner.getHRWrapper() != null)
            owner.getHRWrapper().addOwned(self);
    }

    private synchronized void addOwned(IvHR obj) {
        if (!owned.contains(obj))
            owned.add(obj);
    }

    private synchronized void removeOwned(IvHR obj) {
        owned.remove(obj);
    }

    /** obj hears through freeNotification when this object is freed. */
    public synchronized void addFreeNotification(IvHR obj) {
        // A null or already registered object is ignored, so each object is notified at most once.
        if (obj != null && !notifyList.contains(obj))
            notifyList.add(obj);
    }

    public synchronized void removeFreeNotification(IvHR obj) {
        notifyList.remove(obj);
    }

    public boolean isDestroyed() {
        return destroyed || destroying;
    }

    /** Frees what this object owns, tells the listeners and leaves the owner. */
    public void destroy() {
        List<IvHR> children;
        List<IvHR> listeners;
        synchronized (this) {
            if (destroying || destroyed)
                return;
            // This is set under the lock, so a concurrent call or a call back from a child or
            // listener returns early instead of freeing twice.
            destroying = true;
            // Callbacks during the loops below may call removeOwned or removeFreeNotification.
            // Snapshotting and clearing here keeps those calls from changing the lists being
            // walked.
            children = new ArrayList<>(owned);
            owned.clear();
            listeners = new ArrayList<>(notifyList);
            notifyList.clear();
        }
        // Owned objects are freed in reverse order. For example, if A, B and C were owned in that
        // order, they are freed as C, B, A.
        for (int i = children.size() - 1; i >= 0; i--) {
            IvHR child = children.get(i);
            JvHRWrapper w = child.getHRWrapper();
            // The child's owner is cleared first, so the child's own destroy skips removeOwned and
            // freeNotification on this object, which is already clearing them.
            if (w != null)
                w.owner = null;
            child.free();
        }
        for (IvHR l : listeners)
            l.freeNotification(self);
        // The owner is told only after all children and listeners have been handled.
        if (owner != null && owner.getHRWrapper() != null) {
            owner.getHRWrapper().removeOwned(self);
            owner.freeNotification(self);
        }
        owner = null;
        destroyed = true;
    }
}
