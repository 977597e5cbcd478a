package com.alvorio.cl;

import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A map in insertion order with a read/write lock that callers take around work that must see
 * the map unchanged (readLock) or change it as a whole (writeLock).
 */
public class JvLockMap<K, V> extends LinkedHashMap<K, V> {
    private final transient ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public void readLock() {
        lock.readLock().lock();
    }

    public void readUnlock() {
        lock.readLock().unlock();
    }

    public void writeLock() {
        lock.writeLock().lock();
    }

    public void writeUnlock() {
        lock.writeLock().unlock();
    }
}
