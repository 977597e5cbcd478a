/*
 * Callback for the outcome of a receipt print: success or failure.
 */
package com.alvorio.app.pos.library;

public interface PrintListener
{
    void printDone();
    void printFailed();
}
