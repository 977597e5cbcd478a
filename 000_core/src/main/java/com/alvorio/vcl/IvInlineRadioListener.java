package com.alvorio.vcl;

/**
 * Hears the selection of a JvInlineRadioPanel: the indexes of the selected segments, in order.
 */
public interface IvInlineRadioListener {
    void changed(int[] selIndexes);
}
