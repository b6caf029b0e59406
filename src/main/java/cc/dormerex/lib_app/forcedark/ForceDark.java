package cc.dormerex.lib_app.forcedark;

import android.app.Activity;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

/**
 * The web view's force-dark mode (the platform's, from Android 10) and its strategy (where the
 * WebView package offers it). Where unsupported, the getters give the WebView's defaults. The
 * setters are called off the UI thread by the bridge, so they post their WebView work to it.
 */
public class ForceDark {
    private final Activity mActivity;

    public ForceDark(Activity activity) {
        mActivity = activity;
    }

    public boolean isSupportForceDark() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public void setForceDark(WebView webView, int forceDark) {
        mActivity.runOnUiThread(() -> webView.getSettings().setForceDark(forceDark));
    }

    public int getForceDark(WebView webView) {
        return isSupportForceDark() ? webView.getSettings().getForceDark() : WebSettings.FORCE_DARK_OFF;
    }

    public boolean isSupportForceDarkStrategy() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY);
    }

    public void setForceDarkStrategy(WebView webView, int strategy) {
        mActivity.runOnUiThread(() -> WebSettingsCompat.setForceDarkStrategy(webView.getSettings(), strategy));
    }

    public int getForceDarkStrategy(WebView webView) {
        return isSupportForceDarkStrategy() ? WebSettingsCompat.getForceDarkStrategy(webView.getSettings())
                : WebSettingsCompat.DARK_STRATEGY_PREFER_WEB_THEME_OVER_USER_AGENT_DARKENING;
    }
}
