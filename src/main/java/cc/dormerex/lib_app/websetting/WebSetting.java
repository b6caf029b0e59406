/*
 * Applies text zoom to a Tencent X5 WebView and saves it through SharedPreferencesUtils, reads the
 * zoom back from the view, and switches day/night mode.
 */
package cc.dormerex.lib_app.websetting;

import android.app.Activity;

import cc.dormerex.lib_app.utils.SharedPreferencesUtils;

import com.tencent.smtt.sdk.WebView;

public class WebSetting {
    private final Activity mActivity;

    public WebSetting(Activity activity) {
        this.mActivity = activity;
    }

    public void setTextZoom(WebView webView, Integer percent) {
        webView.getSettings().setTextZoom(percent);
        new SharedPreferencesUtils(mActivity).writeTextZoom(percent);
    }

    public int getTextZoom(WebView webView) {
        return webView.getSettings().getTextZoom();
    }

    public void setForceDark(WebView webView, boolean isDarkOpen) {
        // setDayOrNight gets the negation of isDarkOpen, so turning dark on passes false.
        webView.getSettingsExtension().setDayOrNight(!isDarkOpen);
    }
}
