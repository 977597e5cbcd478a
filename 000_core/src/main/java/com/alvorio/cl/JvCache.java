package com.alvorio.cl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache of objects by key. An entry not used for the given number of minutes expires, and when
 * the cache is full the least recently used entry goes. The adapter hears of each entry that
 * expires or is pushed out (not of those taken out with remove).
 */
public class JvCache<T> {

    public interface IvCache<T> {
        void elementRemoved(T elem);
    }

    private static class Entry<T> {
        final T value;
        long lastUsed = System.currentTimeMillis();

        Entry(T value) {
            this.value = value;
        }
    }

    private final long expireMillis;
    private final int maxSize;
    private final IvCache<T> adapter;
    private final LinkedHashMap<String, Entry<T>> map = new LinkedHashMap<>(16, 0.75f, true);

    public JvCache(int expireMinutes, int maxSize) {
        this(expireMinutes, maxSize, null);
    }

    public JvCache(int expireMinutes, int maxSize, IvCache<T> adapter) {
        this.expireMillis = expireMinutes * 60000L;
        this.maxSize = maxSize;
        this.adapter = adapter;
    }

    /** The live entry of key (which counts as a use), or null. */
    public T get(String key) {
        List<T> dropped;
        T result;
        synchronized (map) {
            dropped = purge();
            Entry<T> e = map.get(key);
            if (e != null)
                e.lastUsed = System.currentTimeMillis();
            result = e == null ? null : e.value;
        }
        notifyRemoved(dropped);
        return result;
    }

    public void put(String key, T value) {
        List<T> dropped;
        synchronized (map) {
            map.put(key, new Entry<>(value));
            dropped = purge();
            Iterator<Entry<T>> it = map.values().iterator();
            while (map.size() > maxSize && it.hasNext()) {
                dropped.add(it.next().value);
                it.remove();
            }
        }
        notifyRemoved(dropped);
    }

    public T remove(String key) {
        synchronized (map) {
            Entry<T> e = map.remove(key);
            return e == null ? null : e.value;
        }
    }

    private List<T> purge() {
        List<T> dropped = new ArrayList<>();
        long limit = System.currentTimeMillis() - expireMillis;
        for (Iterator<Map.Entry<String, Entry<T>>> it = map.entrySet().iterator(); it.hasNext();) {
            Entry<T> e = it.next().getValue();
            if (e.lastUsed < limit) {
                dropped.add(e.value);
                it.remove();
            }
        }
        return dropped;
    }

    private void notifyRemoved(List<T> dropped) {
        if (adapter != null)
            for (T t : dropped)
                adapter.elementRemoved(t);
    }
}
