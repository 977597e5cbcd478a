package com.alvorio.cl;

import com.alvorio.cl.document.JvNode;

/**
 * Hears of a change in a document: source is the node the listener was added to (or whoever
 * reports the change), field the node whose value changed.
 */
public interface IvDataChangeListener {
    void dataChanged(Object source, JvNode field);
}
