package com.alvorio.vcl;

import java.awt.Cursor;

/**
 * The cursors the touch screens use.
 */
public class JvCursor {
    public static final Cursor DefaultCursor = Cursor.getDefaultCursor();
    public static final Cursor HandCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
}
