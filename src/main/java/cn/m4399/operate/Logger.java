/*
 * Static logging front for the SDK over android.util.Log, with one shared tag. A single static
 * flag set by setDebuggable gates the debug and info levels, while warn, e and the log family
 * always print. The formatted variants go through format, which skips String.format when no
 * arguments are given.
 */
package cn.m4399.operate;

import android.util.Log;

/**
 * The SDK's log: debug and info lines print only when debuggable, warnings and errors always.
 */
public class Logger {
    private static final String TAG = "m4399Operate";
    /**
     * Process-wide and false until setDebuggable(true) runs, so debug and info lines are dropped
     * until then.
     */
    private static boolean debuggable;

    public static void setDebuggable(boolean debuggable) {
        Logger.debuggable = debuggable;
    }

    public static void debug(Object message) {
        if (debuggable) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void debug(String format, Object... args) {
        if (debuggable) {
            Log.d(TAG, format(format, args));
        }
    }

    public static void info(String format, Object... args) {
        if (debuggable) {
            Log.i(TAG, format(format, args));
        }
    }

    public static void warn(Object message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void log(String message) {
        log(TAG, message);
    }

    /**
     * Logs at info level under the caller's own tag, whatever the debuggable flag says.
     */
    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logf(String format, Object... args) {
        log(format(format, args));
    }

    private static String format(String format, Object... args) {
        // With no args the pattern is returned as is, so a text holding a literal % such as "50%"
        // prints unchanged; with args, a bad pattern makes String.format throw
        // IllegalFormatException.
        return args.length == 0 ? format : String.format(format, args);
    }
}
