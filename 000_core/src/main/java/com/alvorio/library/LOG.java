/*
 * Every method passes PlainText as the data type and, apart from debug, 0 as the duration to
 * CFG.log. The two-argument overloads of error, fatal, warn and info just call the four-argument
 * ones with no entity. Because CFG.log forces Error and Fatal lines, error and fatal lines reach
 * the local log even while it is disabled. localTrace and localError skip CFG.log and write
 * straight to CFG.localLogger.
 */
package com.alvorio.library;

import com.alvorio.cl.EUserException;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.lookup.LkSNLogDataType;
import com.alvorio.ticket.lookup.LkSNLogLevel;
import com.alvorio.ticket.lookup.LkSNLogType;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Short ways to write the program's log (CFG.log) at one level, and lines of the local log from
 * a named source (a device test, a plugin).
 */
public class LOG {

    /**
     * A null throwable is dropped. The logged text is the error message followed by the full stack
     * trace, typed as Software, with no entity.
     */
    public static void error(Throwable t) {
        if (t == null)
            return;
        // Only EUserException skips the console stack trace; it still goes into the log.
        if (!(t instanceof EUserException))
            t.printStackTrace();
        CFG.log(LkSNLogType.Software, LkSNLogLevel.Error, LkSNLogDataType.PlainText, getStackTrace(t), 0, null, null);
    }

    public static void error(LookupItem logType, String msg) {
        error(logType, msg, null, null);
    }

    public static void error(LookupItem logType, String msg, LookupItem entityType, String entityId) {
        CFG.log(logType, LkSNLogLevel.Error, LkSNLogDataType.PlainText, msg, 0, entityType, entityId);
    }

    public static void fatal(LookupItem logType, String msg) {
        fatal(logType, msg, null, null);
    }

    public static void fatal(LookupItem logType, String msg, LookupItem entityType, String entityId) {
        CFG.log(logType, LkSNLogLevel.Fatal, LkSNLogDataType.PlainText, msg, 0, entityType, entityId);
    }

    public static void warn(LookupItem logType, String msg) {
        warn(logType, msg, null, null);
    }

    public static void warn(LookupItem logType, String msg, LookupItem entityType, String entityId) {
        CFG.log(logType, LkSNLogLevel.Warn, LkSNLogDataType.PlainText, msg, 0, entityType, entityId);
    }

    public static void info(LookupItem logType, String msg) {
        info(logType, msg, null, null);
    }

    public static void info(LookupItem logType, String msg, LookupItem entityType, String entityId) {
        CFG.log(logType, LkSNLogLevel.Info, LkSNLogDataType.PlainText, msg, 0, entityType, entityId);
    }

    /** A debug line; durationMS is how long the logged operation took (0 when not timed). */
    public static void debug(LookupItem logType, String msg, int durationMS) {
        CFG.log(logType, LkSNLogLevel.Debug, LkSNLogDataType.PlainText, msg, durationMS, null, null);
    }

    public static void localTrace(String source, String msg) {
        // force is false here, so a trace line is lost while the local log is disabled, while
        // localError passes true and is always written.
        CFG.localLogger.log("TRACE", "[" + source + "] " + msg, false);
    }

    public static void localError(String source, String msg) {
        CFG.localLogger.log("ERROR", "[" + source + "] " + msg, true);
    }

    /**
     * Builds "message\ntrace": JvUtils.getErrorMessage first, then the printStackTrace output
     * captured in a StringWriter.
     */
    private static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return JvUtils.getErrorMessage(t) + "\n" + sw;
    }
}
