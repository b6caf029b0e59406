/*
 * Starts the web app's screen. After the base activity is created, it hands the bridge the plugin
 * classes and a config holding the server address. It then exposes a WebAppInterface as the
 * JavaScript object "android" on the bridge's WebView and starts the notification service.
 */
package cc.dormerex.senguopfbill;

import android.os.Bundle;

import cc.dormerex.lib_app.app.AppMethodsCapPlugin;
import cc.dormerex.lib_app.bright.BrightCapPlugin;
import cc.dormerex.lib_app.forcedark.ForceDarkCapPlugin;
import cc.dormerex.lib_app.websettting.WebSettingCapPlugin;
import cc.dormerex.lib_audio.AudioCapPlugin;
import cc.dormerex.lib_qrcode.QrCaptureCapPlugin;
import cc.dormerex.lib_print.PrinterCapPlugin;
import cc.dormerex.lib_webview.BridgeActivity;
import cc.dormerex.lib_webview.CapConfig;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_weight.WeightCapPlugin;
import cc.dormerex.senguopfbill.lib.special.NewBrowserOverrideCapPlugin;
import cc.dormerex.senguopfbill.service.NotificationService;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
    /**
     * The web app's server. The system property app.base.url sets it (see README).
     */
    public static final String BASE_URL = System.getProperty("app.base.url", "https://app.example");
    public static final String BASE_URL_WX_OAUTH_CALLBACK = BASE_URL + "/salersman/wxoauth?from=app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Class<? extends Plugin>> plugins = new ArrayList<>();
        plugins.add(AppMethodsCapPlugin.class);
        plugins.add(WebSettingCapPlugin.class);
        plugins.add(BrightCapPlugin.class);
        plugins.add(ForceDarkCapPlugin.class);
        plugins.add(NewBrowserOverrideCapPlugin.class);
        plugins.add(WeightCapPlugin.class);
        plugins.add(AudioCapPlugin.class);
        plugins.add(QrCaptureCapPlugin.class);
        plugins.add(PrinterCapPlugin.class);
        // The bridge and its WebView are read only after init, which receives the plugin list and
        // the config.
        init(plugins, new CapConfig(BASE_URL));
        // On API 17 and later only WebAppInterface's @JavascriptInterface methods become callable
        // from page JavaScript as window.android.
        getBridge().getWebView().addJavascriptInterface(new WebAppInterface(this, getBridge().getWebView()), "android");
        NotificationService.startNotificationService(this);
    }
}
