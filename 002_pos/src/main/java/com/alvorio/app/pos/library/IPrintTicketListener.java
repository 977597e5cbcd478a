/*
 * Callbacks through which a ticket print job reports its start, progress, failures and suspension.
 */
package com.alvorio.app.pos.library;

public interface IPrintTicketListener {
    void printStarted();
    void positionChanged(int position, int maxPosition);
    boolean printFailed(int position, String msg, Throwable t, boolean help);
    void printSuspended(int position, int maxPosition);
}
