/*
 * Writes formatted messages to Android's log and passes the same text to a replaceable
 * LogListener, but only after setEnabled(true). Each call shortens its tag through adjust and
 * formats the message with String.format in the US locale. log writes at verbose level and warn at
 * warning level. setListener falls back to a no-op instance, so the listener field is never null.
 */
package com.eldatec.libs.core;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Logger tool that prints the log to Android console.
 * It can be enabled or disabled by the lib user
 * It also offers the functionality to register a log listener if the lib user implements {@link LogListener}
 *
 */
public class Logger {

    private static final String BASE_PACKAGE = "com.eldatec.libs.";

    /**
     * A no-op default lets the log methods call listener without a null check.
     */
    private final static LogListener EMPTY_LISTENER = new LogListener();
    private static LogListener listener = EMPTY_LISTENER;

    /**
     * Off by default, so nothing is logged or forwarded until it is enabled.
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void setListener(LogListener listener) {
        Logger.listener = listener == null ? EMPTY_LISTENER : listener;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void log(Object tag, String message, Object... data) {
        if (enabled) {
            tag = adjust(tag);
            message = format(message, data);
            Log.v(tag != null ? tag.toString() : "---", message);
            listener.onLogReceived(Log.DEBUG, tag != null ? tag.toString() : "---", message);
        }
    }

    public static void warn(Object tag, Throwable exc) {
        if (enabled) {
            tag = adjust(tag);
            Log.w(tag != null ? tag.toString() : "---", exc);
            // The listener receives only the exception message, which may be null.
            listener.onLogReceived(Log.WARN, tag != null ? tag.toString() : "---", exc.getMessage());
        }
    }

    public static void warn(Object tag, String str, Throwable exc) {
        if (enabled) {
            tag = adjust(tag);
            Log.w(tag != null ? tag.toString() : "---", str, exc);
            listener.onLogReceived(Log.WARN, tag != null ? tag.toString() : "---", str + " - " + exc.getMessage());
        }
    }

    public static void warn(Object tag, String message, Object... data) {
        if (enabled) {
            tag = adjust(tag);
            message = format(message, data);
            Log.w(tag != null ? tag.toString() : "---", message);
            listener.onLogReceived(Log.WARN, tag != null ? tag.toString() : "---", message);
        }
    }

    /**
     * A String tag is used as is, and null gives "?". For a class or object under the base
     * package, the tag is the next package segment plus the simple name, so
     * com.eldatec.libs.core.Logger gives core:Logger; any other class gives just its simple name.
     */
    private static String adjust(Object tag) {
        if (tag == null) return "?";
        if (tag instanceof String) return (String) tag;
        Class<?> clazz = tag instanceof Class ? (Class) tag : tag.getClass();
        String name = clazz.getName();
        if (!name.startsWith(BASE_PACKAGE)) return clazz.getSimpleName();
        int start = BASE_PACKAGE.length();
        int dot = name.indexOf('.', start);
        // A class directly in the base package has no further dot, so the segment runs to the end:
        // com.eldatec.libs.Foo gives Foo:Foo.
        if (dot < 0) dot = name.length();
        return name.substring(start, dot) + ":" + clazz.getSimpleName();
    }

    private static String format(String fmt, Object... args) {
        try {
            return String.format(Locale.US, fmt, args);
        } catch (IllegalFormatException exc) {
            return fmt;
        }
    }

    /**
     * Interface to register listeners for the log
     */
    public static class LogListener {
        /**
         * Subclasses override this to receive each level, tag and message; the base does nothing.
         */
        public void onLogReceived(int level, String tag, String message) {
            // Nothing
        }
    }
}
