/*
 * Holds a JavaPOS plugin's settings in two typed fields, a device name and a Chinese flag, each
 * owned by this document; the second constructor passes a parent node to JvDocument.
 */
package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/**
 * The settings of a JavaPOS device plugin: the device name.
 */
public class DOPlgSettings_JavaPOS extends JvDocument {
    public final FtBoolean Chinese = new FtBoolean(this);
    public final FtString DeviceName = new FtString(this);

    public DOPlgSettings_JavaPOS() {
    }

    public DOPlgSettings_JavaPOS(JvNode parentNode) {
        super(parentNode);
    }
}
