/*
 * Immutable value object for a customer biometric prompt: a title, product name, account name and
 * message text, plus whether the prompt is displayed or hidden.
 */
package com.alvorio.app.pos.forms;

public class CustBiometricEvent {

    public static final String EVENT_CustBiometric = "EVENT_CustBiometric";

    public enum Action {

        Display, Hide
    }

    public final String title;
    public final String productName;
    public final String accountName;
    public final String message;
    public final Action action;

    public CustBiometricEvent(String title, String productName, String accountName, String message, Action action) {
        this.title = title;
        this.productName = productName;
        this.accountName = accountName;
        this.message = message;
        this.action = action;
    }

}
