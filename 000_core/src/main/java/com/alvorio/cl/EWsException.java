package com.alvorio.cl;

import com.alvorio.cl.lookup.LookupItem;

/**
 * An error answer of the back office: the answer's status code (anything but 200) and message.
 * Error statuses are the codes of LkSNErrorCode, so isErrorCode tells which error it was.
 */
public class EWsException extends RuntimeException {
    private final int statusCode;

    public EWsException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** True when the status code is the error item's code. */
    public boolean isErrorCode(LookupItem errorCode) {
        return errorCode != null && statusCode == errorCode.getCode();
    }

    /** True when t, or one of its causes, is an EWsException with the error item's code. */
    public static boolean isErrorCode(Throwable t, LookupItem errorCode) {
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause())
            if (c instanceof EWsException && ((EWsException) c).isErrorCode(errorCode))
                return true;
        return false;
    }
}
