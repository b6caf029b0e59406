/*
 * Drives MainActivity under Robolectric through its App and WebSetting bridge plugins, its
 * WebViewClient and its error overlay. Tests talk to the web view the way page script would,
 * through BridgeDriver, or call the client callbacks directly with the hand-built requests from
 * request. The text-zoom test builds the activity twice to show that a value saved in one run is
 * applied in the next. The cache test serves one script from a MockWebServer and counts how many
 * requests reach the server.
 */
package cc.dormerex.senguopfbill;

import static cc.dormerex.senguopfbill.BridgeDriver.awaitResponse;
import static cc.dormerex.senguopfbill.BridgeDriver.call;
import static cc.dormerex.senguopfbill.BridgeDriver.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.dormerex.senguopfbill.view.WebViewActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final AppStarted appStarted = new AppStarted();

    private static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    @Test
    public void loadsTheBaseUrlAndAppGetInfoAnswers() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebView webView = webView(controller.get());
            // The bridge loads BASE_URL on start, so that is the last URL loaded.
            assertEquals(MainActivity.BASE_URL, shadowOf(webView).getLastLoadedUrl());

            // getInfo answers with the app name, package id, version name and version code.
            JSONObject response = call(webView, "App", "getInfo", "{}");
            assertTrue(response.getBoolean("success"));
            JSONObject data = response.getJSONObject("data");
            assertEquals("开票助手", data.getString("name"));
            assertEquals("cc.dormerex.senguopfbill", data.getString("id"));
            assertEquals("1.0.0", data.getString("version"));
            assertEquals("1", data.getString("versionCode"));
        }
    }

    @Test
    public void appEventsReachTheWebAppsListeners() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebView webView = webView(controller.get());
            // post keeps each listener's callback id, and every later event arrives as a
            // fromNative call carrying that id, which awaitResponse then waits for.
            String stateListener = post(webView, "App", "addListener", "{\"eventName\":\"appStateChange\"}");
            String backListener = post(webView, "App", "addListener", "{\"eventName\":\"backButton\"}");
            assertTrue(call(webView, "App", "getState", "{}").getJSONObject("data").getBoolean("isActive"));

            // awaitResponse checks only the last script the web view evaluated, so each event is
            // read straight after the lifecycle step that fires it.
            controller.pause().stop();
            assertFalse(awaitResponse(webView, stateListener).getJSONObject("data").getBoolean("isActive"));
            controller.restart().resume();
            assertTrue(awaitResponse(webView, stateListener).getJSONObject("data").getBoolean("isActive"));

            // With a backButton listener registered, Back goes to the page and the activity does
            // not finish.
            controller.get().getOnBackPressedDispatcher().onBackPressed();
            assertTrue(awaitResponse(webView, backListener).getBoolean("success"));
            assertFalse(controller.get().isFinishing());
        }
    }

    @Test
    public void textZoomIsClampedSavedAndAppliedAtTheNextStart() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebView webView = webView(controller.get());
            // 180 is clamped down to 140, and the clamped value shows both in the WebSettings and
            // in getTextZoom.
            assertTrue(call(webView, "WebSetting", "setTextZoom", "{\"value\":180}").getBoolean("success"));
            // The zoom reaches the WebSettings only once the main looper runs.
            ShadowLooper.idleMainLooper();
            assertEquals(140, webView.getSettings().getTextZoom());
            assertEquals(140, call(webView, "WebSetting", "getTextZoom", "{}").getJSONObject("data").getInt("value"));

            // A call without a value is rejected with a message, and unknown plugin or method
            // names are rejected too instead of being ignored.
            JSONObject rejected = call(webView, "WebSetting", "setTextZoom", "{}");
            assertFalse(rejected.getBoolean("success"));
            assertEquals("请传入正确的值", rejected.getJSONObject("error").getString("message"));
            assertFalse(call(webView, "Nothing", "getInfo", "{}").getBoolean("success"));
            assertFalse(call(webView, "App", "nothing", "{}").getBoolean("success"));
        }
        // A new activity in a fresh controller reads 140, so the zoom was saved, not just held on
        // the first web view.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            ShadowLooper.idleMainLooper();
            assertEquals(140, webView(controller.get()).getSettings().getTextZoom());
        }
    }

    @Test
    public void pluginsTakeOverTelAndVendorLinks() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            WebViewClient client = shadowOf(webView(activity)).getWebViewClient();

            // Returning true means the app handles the URL itself: a tel link becomes an
            // ACTION_VIEW intent carrying the same URI.
            assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("tel:10086")));
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, dial.getAction());
            assertEquals("tel:10086", dial.getDataString());

            // A link to the outside host opens in WebViewActivity, with the full URL passed as an
            // extra.
            assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("https://www.vendor.example/pay")));
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
            assertEquals("https://www.vendor.example/pay", browser.getStringExtra(WebViewActivity.EXTRA_URL));

            // URLs under BASE_URL return false, so the main web view loads them itself.
            assertFalse(client.shouldOverrideUrlLoading(webView(activity), request(MainActivity.BASE_URL + "/home")));
        }
    }

    @Test
    public void errorOverlayShowsOfflineAndHidesAfterTheFirstLoad() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the overlay is visible from the start and refresh only shows the
        // offline toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            View overlay = activity.findViewById(R.id.frameLayoutHomeError);
            assertEquals(View.VISIBLE, overlay.getVisibility());

            activity.findViewById(R.id.buttonRefresh).performClick();
            assertEquals("网络已断开，请检查连接", ShadowToast.getTextOfLatestToast());

            WebView webView = webView(activity);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // -2 is WebViewClient.ERROR_HOST_LOOKUP: a load that reports an error between start
            // and finish keeps the overlay up, and only the next clean load hides it.
            client.onPageStarted(webView, MainActivity.BASE_URL, null);
            client.onReceivedError(webView, -2, "host lookup", MainActivity.BASE_URL);
            client.onPageFinished(webView, MainActivity.BASE_URL);
            assertEquals(View.VISIBLE, overlay.getVisibility());

            client.onPageStarted(webView, MainActivity.BASE_URL, null);
            client.onPageFinished(webView, MainActivity.BASE_URL);
            assertEquals(View.GONE, overlay.getVisibility());
        }
    }

    @Test
    public void staticFilesAreFetchedOnceThenServedFromTheCache() throws Exception {
        try (MockWebServer server = new MockWebServer();
             ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            server.enqueue(new MockResponse().setBody("console.log(1)"));
            server.start();
            WebView webView = webView(controller.get());
            WebViewClient client = shadowOf(webView).getWebViewClient();
            String url = server.url("/easy/static/js/main.js").toString();
            // One cookie is a name=value pair and the other is a bare flag; the server receives
            // only session=1 in its Cookie header.
            CookieManager.getInstance().setCookie(url, "session=1");
            CookieManager.getInstance().setCookie(url, "flag");

            // Two intercepts but only one server request: the second answer is served from the
            // cache, with a JavaScript mime type.
            WebResourceResponse first = client.shouldInterceptRequest(webView, request(url));
            WebResourceResponse second = client.shouldInterceptRequest(webView, request(url));
            assertEquals("console.log(1)", read(first.getData()));
            assertEquals("console.log(1)", read(second.getData()));
            assertEquals("application/javascript", second.getMimeType());
            assertEquals(1, server.getRequestCount());
            assertEquals("session=1", server.takeRequest().getHeader("Cookie"));
        }
    }

    private static String read(InputStream stream) throws Exception {
        // The stream is closed once it has been read in full.
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A minimal main-frame GET with a user gesture, enough for the client callbacks that take a
     * WebResourceRequest.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.singletonMap("Accept", "*/*");
            }
        };
    }
}
