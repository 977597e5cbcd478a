package com.alvorio.plugin;

import com.alvorio.cl.JvEventDispatcher;

/**
 * A media code read by a device outside the keyboard (an RFID antenna, a scanner plugin). fire
 * sends it as sender of "EVENT_ExternalRead" to whoever waits for a code.
 */
public class ExternalReadEvent {

    public final String mediaCode;
    public final String mediaData;
    public final boolean rfid;

    public ExternalReadEvent(String mediaCode, String mediaData, boolean rfid) {
        this.mediaCode = mediaCode;
        this.mediaData = mediaData;
        this.rfid = rfid;
    }

    public static void fire(String mediaCode, String mediaData, boolean rfid) {
        JvEventDispatcher.fire(new ExternalReadEvent(mediaCode, mediaData, rfid), "EVENT_ExternalRead");
    }
}
