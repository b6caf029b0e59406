/*
 * Exposes one call under the plugin name "AppUtils" that sets the current window's brightness from
 * the float "value" argument. A missing value rejects the call, and no range check is done here,
 * so the number goes to BrightUtils as given.
 */
package cc.dormerex.lib_app.bright;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * 亮度调节
 */
@CapacitorPlugin(name = "AppUtils")
public class BrightCapPlugin extends Plugin {

    @Override
    public void load() {
        super.load();
    }

    @PluginMethod
    public void setWindowBrightness(PluginCall call) {
        Float data = call.getFloat("value");
        if (data != null) {
            BrightUtils.setWindowBrightness(getActivity(), data);
            call.resolve();
            return;
        }
        call.reject("请传入正确的亮度值");
    }
}
