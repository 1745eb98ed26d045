package jp.e3e.airmon.utils;

/**
 * Static logging entry points; each level takes either a finished message or a format string with
 * arguments.
 */
@SuppressWarnings("unused")
public class Logger {
    private static final String TAG = "airmon";

    public static void v(String format,Object... args) {
    }
    public static void v(String message) {
    }
    public static void d(String format,Object... args) {
    }
    public static void d(String message) {
    }
    public static void i(String format,Object... args) {
    }
    public static void i(String message) {
    }
    public static void w(String format,Object... args) {
    }
    public static void w(String message) {
    }
    public static void e(String format,Object... args) {
    }
    public static void e(String message) {
    }
    public static void e(String message, Throwable throwable, Object... args) {
    }

    /**
     * Turns a null message into the text "null".
     */
    static private String messageString(String string) {
        return string != null ? string : "null";
    }
}
