/*
 * Debug-level messages, and error-level messages with the exception's stack trace, go to Android's
 * log under that tag.
 */
package horror.clicker;

import android.util.Log;

/**
 * The app's log, under one tag.
 */
class Debug {
    private static final String TAG = "horror.clicker";

    public static void log(String message)
    {
        Log.d(TAG, message);
    }

    public static void error(String message, Exception e)
    {
        Log.e(TAG, message, e);
    }
}
