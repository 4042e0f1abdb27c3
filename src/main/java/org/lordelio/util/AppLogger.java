/*
 * Every log method funnels into log, which checks the level threshold and prints one line, plus a
 * stack trace when a Throwable is given. Each printed line starts with a level name, never with
 * the "$$SYSTEM:" prefix that the session-pool channel reads.
 */
package org.lordelio.util;

import org.lordelio.settings.AppProp;
import org.lordelio.settings.AppSettings;

/**
 * Prints "LEVEL: message" to standard output. Standard output is also the session-pool channel,
 * which reads only lines starting with "$$SYSTEM:".
 */
public class AppLogger {

    private enum Level {
        TRACE, DEBUG, INFO, WARN, ERROR
    }

    /**
     * This is read once when the class loads. A name that is not one of the five constants makes
     * valueOf throw, and class initialisation then fails.
     */
    private static final Level LEVEL = Level.valueOf(AppProp.get(AppSettings.LOG_LEVEL).trim().toUpperCase());

    public static void trace(String msg) {
        log(Level.TRACE, msg, null);
    }

    public static void debug(String msg) {
        log(Level.DEBUG, msg, null);
    }

    public static void debug(String msg, Throwable t) {
        log(Level.DEBUG, msg, t);
    }

    public static void info(String msg) {
        log(Level.INFO, msg, null);
    }

    public static void warn(String msg) {
        log(Level.WARN, msg, null);
    }

    public static void warn(String msg, Throwable t) {
        log(Level.WARN, msg, t);
    }

    public static void error(String msg) {
        log(Level.ERROR, msg, null);
    }

    public static void error(String msg, Throwable t) {
        log(Level.ERROR, msg, t);
    }

    private static void log(Level level, String msg, Throwable t) {
        // The comparison uses declaration order, TRACE < DEBUG < INFO < WARN < ERROR. For example,
        // with LEVEL = INFO, a DEBUG message compares below it and is dropped.
        if (level.compareTo(LEVEL) < 0) {
            return;
        }
        // Holding the stream's own monitor keeps the message line and its stack trace together.
        // Other writers that lock System.out cannot print in between them.
        synchronized (System.out) {
            System.out.println(level + ": " + msg);
            if (t != null) {
                t.printStackTrace(System.out);
            }
        }
    }
}
