/*
 * Writes caught exceptions and errors to the Android error log under one tag, with the stack trace
 * attached.
 */
package util;

import android.util.Log;

/** Logs caught exceptions and errors. */
public class ErrorLogger {
    private static final String TAG = "Sasol";

    public static void logException(Exception e) {
        // String.valueOf turns a null message into the text "null".
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logError(Error e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
