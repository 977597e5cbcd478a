package com.alvorio.cl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list that does not keep its items alive: an item nobody else holds drops out. Iteration runs
 * over a copy of the live items, so the list may change meanwhile.
 */
public class JvWeakList<T> implements Iterable<T> {
    private final List<WeakReference<T>> refs = new ArrayList<>();

    public synchronized void add(T item) {
        refs.add(new WeakReference<>(item));
    }

    public synchronized void remove(T item) {
        refs.removeIf(r -> r.get() == null || r.get() == item);
    }

    public synchronized boolean contains(T item) {
        for (WeakReference<T> r : refs)
            if (r.get() == item)
                return true;
        return false;
    }

    @Override
    public synchronized Iterator<T> iterator() {
        List<T> live = new ArrayList<>();
        refs.removeIf(r -> r.get() == null);
        for (WeakReference<T> r : refs) {
            T t = r.get();
            if (t != null)
                live.add(t);
        }
        return live.iterator();
    }
}
