package cc.dormerex.lib_webview;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * webview 用户会话缓存与okhttp ==》
 * 用于同步 okhttp 缓存的cookies至 webview缓存
 */
public final class WebviewCookieHandler implements CookieJar {

    private CookieManager webviewCookieManager = CookieManager.getInstance();

    /**
     * Every cookie OkHttp accepts from a response is written into the WebView store under the full
     * request URL, so pages loaded in the WebView share the same session.
     */
    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString();
        for (Cookie cookie : cookies) {
            webviewCookieManager.setCookie(urlString, cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String urlString = url.toString();
        // The WebView store is the only cookie source for requests, and this jar keeps no cookies
        // of its own.
        String cookiesString = webviewCookieManager.getCookie(urlString);

        if (cookiesString != null && !cookiesString.isEmpty()) {
            //We can split on the ';' char as the cookie manager only returns cookies
            //that match the url and haven't expired, so the cookie attributes aren't included
            String[] cookieHeaders = cookiesString.split(";");
            List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);

            for (String header : cookieHeaders) {
                // A segment that OkHttp cannot parse, such as one without '=', is skipped.
                Cookie cookie = Cookie.parse(url, header);
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }

            return cookies;
        }

        // No stored cookies for this URL means the request goes out with no Cookie header.
        return Collections.emptyList();
    }


}
