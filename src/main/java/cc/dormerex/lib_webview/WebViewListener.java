package cc.dormerex.lib_webview;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * Hears the bridge web view's page events. Every method does nothing by default.
 */
public abstract class WebViewListener {
    public void onPageStarted(WebView webView) {
    }

    public void onPageLoaded(WebView webView) {
    }

    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
    }

    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
    }

    public void onReceivedHttpError(WebView webView) {
    }
}
