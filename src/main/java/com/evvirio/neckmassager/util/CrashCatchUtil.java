/*
 * Installs itself as the process-wide handler for uncaught exceptions. It writes each crash to a
 * timestamped text file in a CrashLogs folder on external storage, logs the stack trace, and then
 * passes the exception to the handler that was installed before it. Call init once, early; it
 * saves that earlier handler and the application context that the dump code reads later.
 */
package com.evvirio.neckmassager.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashCatchUtil implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final boolean DEBUG = true;
    private static final String PATH = Environment.getExternalStorageDirectory().getPath() + "/CrashLogs/";
    private static final String FILE_NAME_SUFFIX = ".txt";
    private static CrashCatchUtil sInstance = new CrashCatchUtil();
    /**
     * Chained to after the dump, so the earlier crash behaviour still runs.
     */
    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
    private Context mContext;

    private CrashCatchUtil() {
    }

    public static CrashCatchUtil getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // Keeps the application context, so a passed Activity is not held by this static
        // singleton.
        mContext = context.getApplicationContext();
        initLogsDir();
    }

    private void initLogsDir() {
        File dir = new File(PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            dumpExceptionToSDCard(e);
            uploadExceptionToServer();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        e.printStackTrace();
        if (DEBUG) {
            DLog.e(TAG, getStackTraceInfo(e));
        }
        // With no earlier handler, the process is ended here rather than left running after the
        // crash.
        if (mDefaultCrashHandler != null) {
            mDefaultCrashHandler.uncaughtException(t, e);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void dumpExceptionToSDCard(Throwable e) throws IOException {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (DEBUG) {
                Log.w(TAG, "sdcard unmounted,skip dump exception");
                return;
            }
        }
        // Recreates the folder in case it was removed after init.
        initLogsDir();
        long currentTime = System.currentTimeMillis();
        // The time part uses underscores instead of colons so it can go in a file name; package
        // name and timestamp are joined with no separator.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        String timestamp = simpleDateFormat.format(new Date(currentTime));
        String packageName = mContext.getPackageName();
        File file = new File(PATH + packageName + timestamp + FILE_NAME_SUFFIX);
        // A write failure, including NameNotFoundException from dumpPhoneInfo, is only logged, so
        // uncaughtException still goes on to chain the crash.
        try {
            PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            printWriter.println(timestamp);
            dumpPhoneInfo(printWriter);
            printWriter.println();
            e.printStackTrace(printWriter);
            printWriter.close();
        } catch (Exception e1) {
            Log.e(TAG, "dump crash info failed");
        }
    }

    /**
     * Version name and code, and OS release and API level, are each written on one line joined by
     * an underscore; the other values get one labelled line each.
     */
    private void dumpPhoneInfo(PrintWriter printWriter) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        printWriter.print("App Version: ");
        printWriter.print(packageInfo.versionName);
        printWriter.print('_');
        printWriter.println(packageInfo.versionCode);

        //Android版本号
        printWriter.print("OS Version: ");
        printWriter.print(Build.VERSION.RELEASE);
        printWriter.print("_");
        printWriter.println(Build.VERSION.SDK_INT);

        //手机制造商
        printWriter.print("Vendor: ");
        printWriter.println(Build.MANUFACTURER);

        //手机型号
        printWriter.print("Model: ");
        printWriter.println(Build.MODEL);

        //CPU架构
        printWriter.print("CPU ABI: ");
        printWriter.println(Build.CPU_ABI);
    }

    /**
     * Renders the full stack trace, with causes, as a String; closing the PrintWriter keeps the
     * text because the StringWriter holds it.
     */
    private String getStackTraceInfo(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        try (PrintWriter printWriter = new PrintWriter(stringWriter)) {
            e.printStackTrace(printWriter);
        } catch (Exception e1) {
            return e1.getMessage();
        }
        return stringWriter.toString();
    }

    private void uploadExceptionToServer() {
    }
}
