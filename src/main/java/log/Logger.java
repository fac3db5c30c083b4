package log;

import android.util.Log;

/**
 * Debug log of the driver layer.
 */
public class Logger {
    private static final String TAG = "UsbSerial";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
