/*
 * Wraps android.util.Log under one fixed tag and prefixes each message with the app version, the
 * caller's simple class name, method and line, and the current thread id. Until setAppBaseContext
 * runs, the version reads UNKNOWN. The Throwable overloads render the full stack trace into the
 * message text, so one entry holds both.
 */
package com.lenovo.row.ota.core.a.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Pattern;

public class Mylog {
    final static String TAG = "LenovoOtaRow";
    /**
     * Filled in as versionName/versionCode, for example "2.1/7".
     */
    static String s_app_version = "UNKNOWN";

    public static void setAppBaseContext(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            s_app_version = info.versionName + "/" + info.versionCode;
        } catch (Throwable tr) {
            Log.e(TAG, tr.getMessage());
        }
    }

    private static String getCallerTAG() {
        String tag = "";
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // Index 4 is taken as the frame of the code that called Mylog. This method must therefore
        // stay called directly from the public log methods, since any extra wrapper adds a frame
        // and shifts the reported caller. A shorter stack gives an empty prefix.
        if(stackTraceElements.length>4) {
            StackTraceElement item = stackTraceElements[4];
            String fileName = item.getClassName();
            // Keeps only the last dotted segment: a.b.Foo becomes Foo, and a nested a.b.A$B stays
            // A$B.
            String[] buffer = fileName.split(Pattern.quote("."));
            if(buffer.length>0)
                fileName = buffer[buffer.length-1];
            tag += "[" + s_app_version + "]" + "[" + fileName + "." + item.getMethodName()+":"+item.getLineNumber() + "]"
                    + "[" + Thread.currentThread().getId() + "]";
        }

        return tag;
    }

    public static void d(String message) {
        Log.d(TAG, getCallerTAG() + message);
    }

    public static void v(String message) {
        Log.v(TAG, getCallerTAG() + message);
    }

    public static void w(String message) {
        Log.w(TAG, getCallerTAG() + message);
    }

    public static void i(String message) {
        Log.i(TAG, getCallerTAG() + message);
    }

    public static void e(String message) {
        Log.e(TAG, getCallerTAG() + message);
    }

    public static boolean isEngBuild() {
        String type = Build.TYPE;
        return "eng".equalsIgnoreCase(type);
    }


    /**
     * printStackTrace writes the cause chain too, and the whole text becomes a single Log.e entry
     * after the prefix.
     */
    public static void e(Throwable tr) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        Log.e(TAG, getCallerTAG() + sw.toString());
    }

    public static void e(String message, Throwable tr) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        Log.e(TAG, getCallerTAG() + message + "\n" + sw.toString());
    }

    public static void w(Throwable tr) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        Log.w(TAG, getCallerTAG() + sw.toString());
    }

    public static void w(String message, Throwable tr) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        Log.w(TAG, getCallerTAG() + message + "\n" + sw.toString());
    }
}
