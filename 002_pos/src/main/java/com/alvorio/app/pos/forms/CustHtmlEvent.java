/*
 * Immutable value object that pairs an HTML text with an action telling the receiver to display or
 * hide it.
 */
package com.alvorio.app.pos.forms;

public class CustHtmlEvent {

    public static final String EVENT_CustHtml = "EVENT_CustHtmlRequest";

    public enum Action {

        Display, Hide
    }

    public final String htmlText;
    public final Action action;

    public CustHtmlEvent(String htmlText, Action action) {
        this.htmlText = htmlText;
        this.action = action;
    }

}
