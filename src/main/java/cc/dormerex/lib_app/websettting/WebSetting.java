/*
 * Clamps a requested text zoom into the 100 to 140 range, applies it to a WebView on the UI thread
 * and saves it; reads return the stored value.
 */
package cc.dormerex.lib_app.websettting;

import android.app.Activity;
import android.webkit.WebView;

import cc.dormerex.lib_app.utils.SharedPreferencesUtils;

public class WebSetting {
    private final Activity mActivity;
    private final SharedPreferencesUtils mSp;
    private static final int MIN_TEXT_ZOOM = 100;
    private static final int MAX_TEXT_ZOOM = 140;

    public WebSetting(Activity activity) {
        this.mActivity = activity;
        this.mSp = new SharedPreferencesUtils(activity);
    }

    public void setTextZoom(WebView webView, Integer value) {
        int optimalValue = getOptimalValue(value);
        // WebView settings are changed on the UI thread, while the value is saved at once on the
        // calling thread, possibly before the posted change runs.
        mActivity.runOnUiThread(() -> webView.getSettings().setTextZoom(optimalValue));
        mSp.writeTextZoom(optimalValue);
    }

    public int getTextZoom() {
        return mSp.getTextZoom();
    }

    private int getOptimalValue(Integer value) {
        if (value == null) {
            return SharedPreferencesUtils.DEFAULT_TEXT_ZOOM;
        }
        // Example: 90 becomes 100, 120 stays 120, 200 becomes 140.
        return Math.min(Math.max(value, MIN_TEXT_ZOOM), MAX_TEXT_ZOOM);
    }
}
