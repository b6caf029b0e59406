/*
 * Carries one call from the web app to a plugin method: the callback, plugin and method ids, and
 * the call's options as a JSObject. The typed getters read options leniently and return null
 * instead of throwing when a key is missing or holds another type. resolve and reject both pass
 * the call itself to the bridge's sendResponse, with either a result or an error message.
 */
package cc.dormerex.lib_webview;

/**
 * One call from the web app to a plugin method: its options and the way back. A listener's call
 * (addListener) is resolved once for each event.
 */
public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final String pluginId;
    private final String methodName;
    private final JSObject data;

    public PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String name) {
        // opt gives null for a missing key, so a missing option and a non-string one both end as
        // null; a number 5 does not become "5".
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        // Only an exact Integer passes, so 5.0 parsed as a Double, or a Long, gives null.
        return value instanceof Integer ? (Integer) value : null;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Integer value = getInt(name);
        return value == null ? defaultValue : value;
    }

    public Float getFloat(String name) {
        Object value = data.opt(name);
        // Any Number is accepted and narrowed, so both 2 and 0.5 work here.
        return value instanceof Number ? ((Number) value).floatValue() : null;
    }

    public Boolean getBoolean(String name) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public void resolve() {
        // A call resolved with no data still sends an empty object, never a null result.
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        bridge.sendResponse(this, result, null);
    }

    public void reject(String message) {
        // A rejection sends a null result and carries only the message.
        bridge.sendResponse(this, null, message);
    }
}
