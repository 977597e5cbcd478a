package com.alvorio.library;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The program's local log. While enabled each line goes to the appenders (the log panels) and to
 * the day's file in the log folder; errors are written even while disabled.
 */
public class LocalLogger {

    /** Receives each line of the local log (a log panel implements it). */
    public interface Appender {
        void append(String line);
    }

    private final List<Appender> appenders = new ArrayList<>();
    private volatile boolean enabled = false;

    public synchronized void addAppender(Appender appender) {
        if (!appenders.contains(appender))
            appenders.add(appender);
    }

    public synchronized void removeAppender(Appender appender) {
        appenders.remove(appender);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Writes one line "time LEVEL text"; force writes it even while the log is disabled. */
    public void log(String level, String text, boolean force) {
        if (!enabled && !force)
            return;
        Date now = new Date();
        String line = new SimpleDateFormat("HH:mm:ss.SSS").format(now) + " " + level + " " + text;
        List<Appender> list;
        synchronized (this) {
            list = new ArrayList<>(appenders);
            File f = new File(CFG.getDir_Log(), "local-" + new SimpleDateFormat("yyyy-MM-dd").format(now) + ".log");
            try (Writer w = new FileWriter(f, true)) {
                w.write(line + System.lineSeparator());
            } catch (IOException e) {
                System.err.println(line);
            }
        }
        for (Appender a : list)
            a.append(line);
    }
}
