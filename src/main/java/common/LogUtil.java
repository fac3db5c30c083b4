/*
 * Writes the app's debug, info and error messages to the Android log under one tag; info and error
 * turn a null message into the text null.
 */
package common;

import android.util.Log;

/**
 * Log of the app over android.util.Log.
 */
public class LogUtil {
    private static final String TAG = "ch34x";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
