/*
 * An alternative uncaught-exception handler that logs the full stack trace through DLog under its
 * tag and then exits the VM with status 0. It writes no file and does not chain to any earlier
 * handler.
 */
package com.evvirio.neckmassager.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DCrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "DCrashHandler";

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        DLog.e(TAG, getStackTraceInfo(e));
        System.exit(0);
    }

    private String getStackTraceInfo(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        try (PrintWriter printWriter = new PrintWriter(stringWriter)) {
            e.printStackTrace(printWriter);
        } catch (Exception e1) {
            return e1.getMessage();
        }
        return stringWriter.toString();
    }
}
