/*
 * Thin wrapper over android.util.Log that tags every message "airmon" and replaces a null message
 * with the text "null"; each level has a plain and a printf-style variant.
 */
package jp.e3e.airmon.utils;

import android.util.Log;

@SuppressWarnings("unused")
public class Logger {
    private static final String TAG = "airmon";

    /**
     * A single-argument call binds to the plain overload, so text containing % is only treated as
     * a format when extra arguments are passed.
     */
    public static void v(String format,Object... args) {
        Log.v(TAG, messageString(String.format(format, args)));
    }
    public static void v(String message) {
        Log.v(TAG, messageString(message));
    }
    public static void d(String format,Object... args) {
        Log.d(TAG, messageString(String.format(format, args)));
    }
    public static void d(String message) {
        Log.d(TAG, messageString(message));
    }
    public static void i(String format,Object... args) {
        Log.i(TAG, messageString(String.format(format, args)));
    }
    public static void i(String message) {
        Log.i(TAG, messageString(message));
    }
    public static void w(String format,Object... args) {
        Log.w(TAG, messageString(String.format(format, args)));
    }
    public static void w(String message) {
        Log.w(TAG, messageString(message));
    }
    public static void e(String format,Object... args) {
        Log.e(TAG, messageString(String.format(format, args)));
    }
    public static void e(String message) {
        Log.e(TAG, messageString(message));
    }
    public static void e(String message, Throwable throwable, Object... args) {
        // The format step is skipped for a null message, which then logs as "null" together with
        // the throwable's stack trace.
        Log.e(TAG, messageString(message == null ? null : String.format(message, args)), throwable);
    }

    static private String messageString(String string) {
        return string != null ? string : "null";
    }
}
