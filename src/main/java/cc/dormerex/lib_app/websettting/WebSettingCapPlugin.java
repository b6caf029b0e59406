/*
 * Exposes text zoom to the web layer as the WebSetting plugin. On load it restores a saved
 * non-default zoom onto the bridge's WebView. setTextZoom applies a value sent from JS, and
 * getTextZoom returns the stored value.
 */
package cc.dormerex.lib_app.websettting;

import cc.dormerex.lib_app.utils.SharedPreferencesUtils;
import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WebSetting")
public class WebSettingCapPlugin extends Plugin {
    private WebSetting webSetting;

    @Override
    public void load() {
        super.load();
        webSetting = new WebSetting(getBridge().getActivity());
        initWebViewTextZoom();
    }

    private void initWebViewTextZoom() {
        int textZoom = webSetting.getTextZoom();
        // The default is skipped, so nothing is applied or rewritten. Any other stored value is
        // clamped again before it is applied.
        if (textZoom != SharedPreferencesUtils.DEFAULT_TEXT_ZOOM)
            webSetting.setTextZoom(getBridge().getWebView(), textZoom);
    }

    @PluginMethod
    public void setTextZoom(PluginCall call) {
        Integer value = call.getInt("value");
        // A missing value rejects the call and leaves the zoom unchanged.
        if (value == null) {
            call.reject("请传入正确的值");
            return;
        }
        webSetting.setTextZoom(getBridge().getWebView(), value);
        call.resolve();
    }

    @PluginMethod
    public void getTextZoom(PluginCall call) {
        JSObject res = new JSObject();
        // Returns the saved value, which is the clamped one. For example, a request of 200 reads
        // back as 140.
        res.put("value", webSetting.getTextZoom());
        call.resolve(res);
    }
}
