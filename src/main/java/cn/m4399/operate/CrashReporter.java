/*
 * install replaces the process's default uncaught-exception handler once. Each crash is written to
 * a file by write and then passed to the handler that was in place at install time, so that
 * handler still runs. The installed flag is guarded by the class lock, so two threads cannot both
 * install.
 */
package cn.m4399.operate;

import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception to a file in the SDK's main dir, then hands it on to the handler
 * that was there before.
 */
public class CrashReporter {
    private static boolean installed;

    /**
     * Only the first call installs; later ones would log each crash twice.
     */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        // The earlier handler is read before it is replaced, so the chain can go on to it. It may
        // be null.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    write(thread, throwable);
                } catch (Throwable ignored) {
                    // Writing the log must not hide the crash itself.
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /**
     * The file is "crash-<yyyyMMdd-HHmmss-SSS>.log" in the main dir; nothing is written when the
     * main dir can't be made.
     */
    private static void write(Thread thread, Throwable throwable) throws Exception {
        String mainDir = Sdk.getOptions().getMainDir();
        if (mainDir == null || mainDir.isEmpty()) {
            return;
        }
        // One Date feeds both the file name and the time line, so the two match to the
        // millisecond.
        Date now = new Date();
        // Millisecond precision keeps two crashes in the same second in separate files. Locale.US
        // keeps the digits the same whatever the device locale.
        String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now) + ".log";
        PrintWriter writer = new PrintWriter(new FileWriter(new File(mainDir, name)));
        try {
            writer.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now));
            writer.println("sdk: " + Sdk.getVersion());
            writer.println("android: " + Build.VERSION.SDK_INT + ", model: " + Build.MODEL);
            writer.println("thread: " + thread.getName());
            throwable.printStackTrace(writer);
        } finally {
            // The writer is closed in finally, so the file is released even when printing throws.
            writer.close();
        }
        Logger.e("Crash logged to %s/%s", mainDir, name);
    }
}
