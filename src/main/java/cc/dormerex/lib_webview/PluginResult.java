package cc.dormerex.lib_webview;

/**
 * The data of a plugin call's result.
 */
public class PluginResult {
    private final JSObject data;

    public PluginResult(JSObject data) {
        this.data = data == null ? new JSObject() : data;
    }

    public JSObject getWrappedResult() {
        return data;
    }
}
