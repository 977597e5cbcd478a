/*
 * Immutable value object asking the receiver to start or stop a video, given as a string of either
 * MP4 or YouTube type.
 */
package com.alvorio.app.pos.forms;

public class CustVideoEvent {

    public static final String EVENT_CustVideo = "EVENT_CustVideoRequest";

    public enum VideoType {

        MP4, YouTube
    }

    public enum Action {

        Start, Stop
    }

    public final VideoType type;
    public final String video;
    public final Action action;

    public CustVideoEvent(VideoType type, String video, Action action) {
        this.type = type;
        this.video = video;
        this.action = action;
    }

}
