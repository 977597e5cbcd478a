package com.alvorio.cl;

/**
 * An object in the owner tree. Freeing an owner frees everything it owns; objects that asked for a
 * free notification hear of it through freeNotification.
 */
public interface IvHR {
    JvHRWrapper getHRWrapper();

    void freeNotification(IvHR obj);

    void free();
}
