/*
 * Lets the page read and change the WebView's force-dark setting and strategy under the plugin
 * name "ForceDark", through a ForceDark helper built in load. The setters reject when "value" is
 * missing or the helper reports no support, and otherwise pass the integer on unchanged. The
 * getters post their work to the main looper, because WebView must be used on its UI thread, and
 * they resolve only from inside that posted task.
 */
package cc.dormerex.lib_app.forcedark;

import android.os.Handler;
import android.os.Looper;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

@CapacitorPlugin(name="ForceDark")
public class ForceDarkCapPlugin extends Plugin {
    /**
     * Created in load, so every plugin method assumes load has already run.
     */
    private ForceDark forceDark;
    private Handler mainHandler;

    @Override
    public void load() {
        super.load();
        forceDark = new ForceDark(getActivity());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @PluginMethod
    public void setForceDark(PluginCall call) {
        Integer darkValue = call.getInt("value");
        if (darkValue == null) {
            call.reject("请传入正确的参数");
            return;
        }


        // Support is checked on each call rather than cached, so the reject message comes back
        // whenever the helper reports no support.
        if (forceDark.isSupportForceDark()) {
            forceDark.setForceDark(getBridge().getWebView(), darkValue);
            call.resolve();
        } else {
            call.reject("暂不支持深色模式");
        }
    }

    @PluginMethod
    public void setForceDarkStrategy(PluginCall call) {
        Integer darken = call.getInt("value");
        if (darken == null) {
            call.reject("请传入正确的参数");
            return;
        }

        if (forceDark.isSupportForceDarkStrategy()) {
            forceDark.setForceDarkStrategy(getBridge().getWebView(), darken);
            call.resolve();
        } else {
            call.reject("暂不支持深色模式");
        }
    }

    @PluginMethod
    public void getForceDark(PluginCall call) {
        // The JS caller waits until the main thread has read the value, since resolve runs inside
        // the posted task.
        mainHandler.post(() -> {
            JSObject jsonvalue = new JSObject();
            jsonvalue.put("value", forceDark.getForceDark(getBridge().getWebView()));
            call.resolve(jsonvalue);
        });
    }

    @PluginMethod
    public void getForceDarkStrategy(PluginCall call) {
        mainHandler.post(() -> {
            JSObject jsonvalue = new JSObject();
            jsonvalue.put("value", forceDark.getForceDarkStrategy(getBridge().getWebView()));
            call.resolve(jsonvalue);
        });
    }
}
