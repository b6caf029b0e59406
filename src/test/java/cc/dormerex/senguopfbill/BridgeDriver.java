package cc.dormerex.senguopfbill;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import cc.dormerex.lib_webview.Bridge;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the bridge as the web app does: posts a message to "androidBridge" and reads the
 * window.Capacitor.fromNative(...) call that the web view evaluated.
 */
public class BridgeDriver {
    private static int callbackCount = 0;

    /**
     * Posts a call and returns its callback id.
     */
    public static String post(WebView webView, String pluginId, String methodName, String options) {
        String callbackId = "cb" + (++callbackCount);
        Bridge bridge = (Bridge) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /**
     * Waits for the answer to the call and returns the JSON given to fromNative.
     */
    public static JSONObject awaitResponse(WebView webView, String callbackId) throws JSONException {
        String prefix = "window.Capacitor.fromNative(";
        String[] script = new String[1];
        await(() -> {
            script[0] = shadowOf(webView).getLastEvaluatedJavascript();
            return script[0] != null && script[0].contains("\"callbackId\":\"" + callbackId + "\"");
        });
        return new JSONObject(script[0].substring(prefix.length(), script[0].length() - 1));
    }

    /**
     * The message of a rejected call's answer.
     */
    public static String error(JSONObject response) throws JSONException {
        assertFalse(response.getBoolean("success"));
        return response.getJSONObject("error").getString("message");
    }

    public static JSONObject call(WebView webView, String pluginId, String methodName, String options) throws JSONException {
        return awaitResponse(webView, post(webView, pluginId, methodName, options));
    }

    /**
     * Runs the main looper until the condition holds; background threads go on meanwhile.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
