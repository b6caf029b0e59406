/*
 * Stores two values in a private SharedPreferences file: whether the privacy notice was agreed to,
 * and the chosen WebKernel. Each getter reads the file afresh. Each setter uses apply, which
 * updates the in-memory values at once and writes to disk in the background.
 */
package webview;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The privacy consent and the chosen web kernel, kept across starts.
 */
public class WebViewSettings {
    private static final String NAME = "webview_settings";
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";
    private static final String KEY_WEB_KERNEL = "web_kernel";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean isPrivacyAgreed(Context context) {
        // False until true is stored, so a fresh install counts as not agreed.
        return prefs(context).getBoolean(KEY_PRIVACY_AGREED, false);
    }

    public static void setPrivacyAgreed(Context context, boolean agreed) {
        prefs(context).edit().putBoolean(KEY_PRIVACY_AGREED, agreed).apply();
    }

    public static WebKernel getWebKernel(Context context) {
        // The kernel is stored by its enum name; with nothing stored this gives UNKNOWN, and a
        // stored name that WebKernel does not have makes valueOf throw.
        return WebKernel.valueOf(prefs(context).getString(KEY_WEB_KERNEL, WebKernel.UNKNOWN.name()));
    }

    public static void setWebKernel(Context context, WebKernel kernel) {
        prefs(context).edit().putString(KEY_WEB_KERNEL, kernel.name()).apply();
    }
}
