/*
 * Package-private helpers that post history, cache and form-data clearing onto the WebView's
 * queue, so each runs on its thread.
 */
package cc.dormerex.lib_app.webview;

import com.tencent.smtt.sdk.WebView;

public class WebViewUtils {
    static void clearHistory(WebView mWebView) {
        mWebView.post(mWebView::clearHistory);
    }

    static void clearCache(WebView mWebView) {
        mWebView.post(() -> mWebView.clearCache(true));
    }

    static void clearFormData(WebView mWebView) {
        mWebView.post(mWebView::clearFormData);
    }

}
