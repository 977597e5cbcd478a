package com.alvorio.library;

/**
 * Receives an object that OC.getLazy loads in the background: the object, or the error that
 * stopped the load (then obj is null).
 */
public interface LazyListener<T> {
    void lazyReturn(T obj, Throwable error);
}
