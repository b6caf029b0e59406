/*
 * Sends the bridge's debug and error messages to Android's log under one shared tag.
 */
package cc.dormerex.lib_webview;

import android.util.Log;

public class Logger {
    private static final String TAG = "Bridge";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }
}
