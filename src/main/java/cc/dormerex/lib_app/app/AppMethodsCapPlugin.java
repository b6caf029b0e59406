/*
 * Exposes app-level calls to the web layer under the plugin name "App" and forwards app lifecycle
 * events to JavaScript listeners. load registers foreground/background, restored-result and
 * back-button handlers, while getInfo, getState and exitApp answer calls from the page. The status
 * and restore listeners set on the bridge's app object are cleared on destroy and before exiting,
 * so they stop reaching this plugin once it goes away.
 */
package cc.dormerex.lib_app.app;

import android.app.Application;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * APP 应用相关api
 */
@CapacitorPlugin(name = "App")
public class AppMethodsCapPlugin extends Plugin {
    private static final String EVENT_STATE_CHANGE = "appStateChange";
    private static final String EVENT_RESTORED_RESULT = "appRestoredResult";
    private static final String EVENT_BACK_BUTTON = "backButton";

    @Override
    public void load() {
        super.load();
        // 监听App切换到前台或者切换到后台
        bridge
            .getApp()
            .setStatusChangeListener(
                (isActive) -> {
                    JSObject ret = new JSObject();
                    ret.put("isActive", isActive);
                    // Sent with the final flag false, unlike the back-button event, which passes
                    // true.
                    notifyListeners(EVENT_STATE_CHANGE, ret, false);
                }
            );

        bridge
            .getApp()
            .setAppRestoredListener(
                (result) -> {
                    notifyListeners(EVENT_RESTORED_RESULT, result.getWrappedResult());
                }
            );

        // Constructed enabled, so it takes back presses away from the default handling and only
        // tells listeners; the page closes the app by calling exitApp.
        OnBackPressedCallback callback =
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    notifyListeners(EVENT_BACK_BUTTON, null, true);
                }
            };
        AppCompatActivity mActivity = getBridge().getActivity();
        // The activity is the lifecycle owner, so the callback is dropped when the activity is
        // destroyed.
        mActivity.getOnBackPressedDispatcher().addCallback(mActivity, callback);
    }

    @PluginMethod
    public void exitApp(PluginCall call) {
        onExitApp();
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        JSObject data = new JSObject();
        Application application = getActivity().getApplication();
        AppMethods.AppInfoData info = AppMethods.getInfo(application);
        // The null check relies on AppMethods.getInfo leaving versionCode null only when the
        // lookup failed.
        if (info.versionCode == null) {
            call.reject("Unable to get App Info");
        } else {
            data.put("name", info.name);
            data.put("id", info.packName);
            data.put("versionCode", info.versionCode);
            data.put("version", info.version);

            call.resolve(data);
        }
    }

    @PluginMethod
    public void getState(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("isActive", bridge.getApp().isActive());
        call.resolve(ret);
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        unsetAppListeners();
    }

    private void onExitApp() {
        // Listeners are cleared before finishing, so the app object keeps no callbacks into this
        // plugin.
        unsetAppListeners();
        getBridge().getActivity().finish();
    }

    private void unsetAppListeners() {
        bridge.getApp().setAppRestoredListener(null);
        bridge.getApp().setStatusChangeListener(null);
    }
}
