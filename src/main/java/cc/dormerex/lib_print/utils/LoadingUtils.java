/*
 * Keeps a single static loading dialog. Showing a new one dismisses the old one first, and
 * hideLoading closes whatever is showing.
 */
package cc.dormerex.lib_print.utils;

import android.app.Activity;

import cc.dormerex.lib_print.dialog.MMLoading;

/**
 * loading工具类
 */
public class LoadingUtils {

    private static MMLoading mmLoading;

    public static void showLoading(Activity context, String message) {
        showLoading(context, message, null);
    }

    public static void showLoading(Activity context, String message, Integer duration) {
        // Only one dialog is tracked; without this dismiss, a replaced dialog would stay on screen
        // with no reference left to close it.
        if (mmLoading != null) {
            mmLoading.dismiss();
        }
        mmLoading = new MMLoading.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setCancelOutside(false)
                .create();
        // A null duration uses the plain show(); any other value goes to show(duration).
        if (duration != null) {
            mmLoading.show(duration);
        } else {
            mmLoading.show();
        }
    }

    public static void hideLoading() {
        if (mmLoading != null && mmLoading.isShowing()) {
            mmLoading.dismiss();
        }
    }
}
