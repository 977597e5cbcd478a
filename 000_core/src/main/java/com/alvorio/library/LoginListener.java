package com.alvorio.library;

/**
 * Hears how a login that BL.checkLogin (or the login screen) started ended.
 */
public interface LoginListener {
    void loginSucceded();

    void loginAborted();
}
