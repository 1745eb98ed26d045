/*
 * Logs a message and shows it as a toast: errors at error level with a long toast, status at info
 * level with a short one.
 */
package jp.e3e.airmon.utils;

import android.content.Context;
import android.widget.Toast;

public class MessageUtils {
    public static void showError( Context context, String message){
        Logger.e(message);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showStatus( Context context, String message){
        Logger.i(message) ;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
