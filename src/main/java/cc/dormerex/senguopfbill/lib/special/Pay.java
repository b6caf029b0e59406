/*
 * Lets the Alipay SDK's PayTask check a URL the WebView is about to load; the returned boolean
 * says whether the SDK took it over.
 */
package cc.dormerex.senguopfbill.lib.special;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;

public class Pay {
    public static final String TAG = "Pay";

    /**
     * 拦截支付宝支付链接，支付完成后加载返回地址
     * @param url 待检查的链接
     */
    public static boolean interceptedByAlipay(Activity activity, WebView webView, String url){
        return new PayTask(activity).payInterceptorWithUrl(url, true, result -> {

            final String returnUrl = result.getReturnUrl();

            // Only a non-empty return URL is loaded after payment, on the UI thread, into the same
            // WebView.
            if (!TextUtils.isEmpty(returnUrl)) {

                Log.i(TAG, returnUrl);

                activity.runOnUiThread(() -> webView.loadUrl(returnUrl));
            }
        });
    }
}
