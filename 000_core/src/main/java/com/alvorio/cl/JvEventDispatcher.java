/*
 * Keeps a shared table from event code to listeners, so code can fire a named event and reach
 * every object that registered for it. Event codes are lowercased on add, remove and fire, so
 * "Save" and "save" are the same event. When a listener is an IvHR, addListener also registers
 * freeWatcher with that listener's wrapper. When such a listener is freed, it is taken out of
 * every event without an explicit remove.
 */
package com.alvorio.cl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Application-wide named events. A listener that is an IvHR leaves the dispatcher when it is freed.
 */
public class JvEventDispatcher {

    public interface Listener {
        void event(Object sender, String eventCode);
    }

    /**
     * The map itself is the lock for every read and change of it and of the lists it holds.
     */
    private static final Map<String, List<Listener>> listeners = new HashMap<>();

    /**
     * One ownerless watcher is shared by all IvHR listeners. Its freeNotification receives the
     * freed object and removes it from every event.
     */
    private static final IvHR freeWatcher = new JvHRObject(null) {
        @Override
        public void freeNotification(IvHR obj) {
            if (obj instanceof Listener)
                removeListener((Listener) obj);
        }
    };

    public static void addListener(String eventCode, Listener listener) {
        synchronized (listeners) {
            List<Listener> list = listeners.computeIfAbsent(eventCode.toLowerCase(), k -> new ArrayList<>());
            // A listener added twice to the same event is kept once, so each fire calls it once.
            if (!list.contains(listener))
                list.add(listener);
        }
        // The wrapper's addFreeNotification ignores an object it already holds, so registering for
        // several events adds the watcher only once.
        if (listener instanceof IvHR && ((IvHR) listener).getHRWrapper() != null)
            ((IvHR) listener).getHRWrapper().addFreeNotification(freeWatcher);
    }

    /** Removes the listener from every event. */
    public static void removeListener(Listener listener) {
        synchronized (listeners) {
            for (List<Listener> list : listeners.values())
                list.remove(listener);
        }
    }

    public static void removeListener(String eventCode, Listener listener) {
        synchronized (listeners) {
            List<Listener> list = listeners.get(eventCode.toLowerCase());
            if (list != null)
                list.remove(listener);
        }
    }

    /** Calls every listener of eventCode, in the order they were added, on the calling thread. */
    public static void fire(Object sender, String eventCode) {
        List<Listener> copy;
        synchronized (listeners) {
            List<Listener> list = listeners.get(eventCode.toLowerCase());
            if (list == null)
                return;
            // Listeners are called on a copy, outside the lock, so a listener may add or remove
            // listeners during fire without disturbing this loop.
            copy = new ArrayList<>(list);
        }
        for (Listener l : copy)
            l.event(sender, eventCode);
    }
}
