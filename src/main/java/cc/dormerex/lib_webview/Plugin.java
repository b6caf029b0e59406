package cc.dormerex.lib_webview;

import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the native plugins. The bridge builds each one, sets {@link #bridge} and calls
 * {@link #load()} on the main thread; its {@link PluginMethod}s run on the bridge's plugin thread.
 */
public class Plugin {
    protected Bridge bridge;

    /**
     * The web app's listeners, by event name: kept-alive calls made through addListener.
     */
    private final Map<String, List<PluginCall>> eventListeners = new HashMap<>();
    /**
     * Events sent with retainUntilConsumed while nobody listened, delivered to the next listener.
     */
    private final Map<String, List<JSObject>> retainedEvents = new HashMap<>();

    public void load() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        JSObject event = data == null ? new JSObject() : data;
        List<PluginCall> listeners;
        synchronized (this) {
            listeners = eventListeners.get(eventName);
            if (listeners == null || listeners.isEmpty()) {
                if (retainUntilConsumed) {
                    retainedEvents.computeIfAbsent(eventName, k -> new ArrayList<>()).add(event);
                }
                return;
            }
            listeners = new ArrayList<>(listeners);
        }
        for (PluginCall call : listeners) {
            call.resolve(event);
        }
    }

    /**
     * Registers the web app's listener for the event named in the call's "eventName".
     */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        if (eventName == null) {
            call.reject("请传入事件名");
            return;
        }
        List<JSObject> retained;
        synchronized (this) {
            eventListeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
            retained = retainedEvents.remove(eventName);
        }
        if (retained != null) {
            for (JSObject event : retained) {
                call.resolve(event);
            }
        }
    }

    @PluginMethod
    public void removeAllListeners(PluginCall call) {
        synchronized (this) {
            eventListeners.clear();
        }
        call.resolve();
    }

    protected void handleOnDestroy() {
    }

    /**
     * Asked before the bridge's web view navigates to the URL: true cancels the navigation, false
     * or null lets it go on.
     */
    public Boolean shouldOverrideLoad(Uri url) {
        return null;
    }
}
