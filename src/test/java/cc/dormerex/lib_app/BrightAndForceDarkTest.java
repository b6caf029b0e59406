/*
 * Drives the AppUtils and ForceDark plugins through the bridge of a running MainActivity and
 * checks both their effect and their replies. BridgeDriver.call returns the reply as JSON,
 * carrying success plus either data or error.message. Brightness and force-dark changes only show
 * once the main looper is idled, so the tests run it before reading the result. Rejections are
 * matched by their exact messages, so any change to a plugin's message text breaks these tests.
 */
package cc.dormerex.lib_app;

import static cc.dormerex.senguopfbill.BridgeDriver.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebSettings;
import android.webkit.WebView;

import cc.dormerex.lib_app.forcedark.ForceDark;
import cc.dormerex.senguopfbill.AppStarted;
import cc.dormerex.senguopfbill.MainActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Robolectric supplies the Window, WebView and WebSettings the plugins change, so the test runs
 * without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class BrightAndForceDarkTest {
    @Rule
    public final AppStarted appStarted = new AppStarted();

    @Test
    public void windowBrightnessIsSetFromTheGivenValue() throws Exception {
        // Closing the controller at the end of the try block destroys the activity, so each test
        // starts with a fresh bridge.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            WebView webView = activity.getBridge().getWebView();
            // 0.5 is sent as a JSON number, and the window's screenBrightness is expected to
            // become exactly 0.5f.
            assertTrue(call(webView, "AppUtils", "setWindowBrightness", "{\"value\":0.5}").getBoolean("success"));
            // Idled before the brightness is read, so any change queued on the main thread has run
            // by then.
            ShadowLooper.idleMainLooper();
            assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0f);

            // Without a value the call still replies, but with an error object instead of data.
            JSONObject rejected = call(webView, "AppUtils", "setWindowBrightness", "{}");
            assertEquals("请传入正确的亮度值", rejected.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void forceDarkIsSetAndReadOrRejectedWhereUnsupported() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebView webView = controller.get().getBridge().getWebView();
            // 2 is WebSettings.FORCE_DARK_ON; the following getForceDark call must read the same
            // value back.
            assertTrue(call(webView, "ForceDark", "setForceDark", "{\"value\":2}").getBoolean("success"));
            assertEquals(2, call(webView, "ForceDark", "getForceDark", "{}").getJSONObject("data").getInt("value"));

            // Set from another thread, as the bridge calls it, the setting changes on the main thread.
            ForceDark forceDark = new ForceDark(controller.get());
            // The ForceDark helper is called directly here, off the main thread, as the bridge's
            // plugin thread would call it.
            Thread bridgeThread = new Thread(() -> forceDark.setForceDark(webView, WebSettings.FORCE_DARK_OFF));
            bridgeThread.start();
            bridgeThread.join();
            // The setting is still ON from the call above even after the thread has ended, so the
            // change was posted to the main thread rather than applied on the calling thread.
            assertEquals(WebSettings.FORCE_DARK_ON, webView.getSettings().getForceDark());
            ShadowLooper.idleMainLooper();
            // Only once the main looper has been idled does OFF take effect.
            assertEquals(WebSettings.FORCE_DARK_OFF, webView.getSettings().getForceDark());
            assertEquals("请传入正确的参数", call(webView, "ForceDark", "setForceDark", "{}")
                    .getJSONObject("error").getString("message"));

            // No WebView package here offers the strategy, so it is rejected.
            JSONObject strategy = call(webView, "ForceDark", "setForceDarkStrategy", "{\"value\":1}");
            // success false together with an error message is the reply for a feature the WebView
            // cannot offer.
            assertFalse(strategy.getBoolean("success"));
            assertEquals("暂不支持深色模式", strategy.getJSONObject("error").getString("message"));
            // A missing value gets the same message as setForceDark, so the argument is checked
            // before the missing feature is.
            assertEquals("请传入正确的参数", call(webView, "ForceDark", "setForceDarkStrategy", "{}")
                    .getJSONObject("error").getString("message"));
        }
    }
}
