/*
 * Sets up the activity's web view, registers plugins by reflection under their ids and routes page
 * calls to them. A call reaches postMessage on the WebView's JavaScript thread. It is parsed into
 * a PluginCall, matched to an annotated method and run on one HandlerThread, so plugin methods run
 * one at a time in arrival order. Answers are posted to the main thread for evaluateJavascript.
 * The WebViewClient lets plugins claim URLs, serves cached static files and forwards page events
 * to the listeners, while the activity drives the lifecycle methods.
 */
package cc.dormerex.lib_webview;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins the web view and the plugins. The page posts each call to the JavaScript interface
 * "androidBridge" as JSON {callbackId, pluginId, methodName, options}; the answer goes back through
 * window.Capacitor.fromNative(JSON {callbackId, pluginId, methodName, success, data | error}).
 */
public class Bridge {
    private final AppCompatActivity activity;
    private final WebView webView;
    private final CapConfig config;
    private final App app = new App();
    /**
     * Plugins by id, in registration order, which is the order used when asking about URLs and
     * when destroying. A later plugin with the same id replaces the earlier one here.
     */
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<WebViewListener> webViewListeners;
    /**
     * Every plugin method runs on this single thread, so a slow method delays the calls queued
     * behind it. It is started in the constructor before its handler is made, because getLooper
     * needs a started thread.
     */
    private final HandlerThread pluginThread = new HandlerThread("BridgePlugins");
    private final Handler pluginHandler;
    /**
     * WebView methods must run on the main thread, so responses go through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Bridge(Builder builder) {
        activity = builder.activity;
        config = builder.config;
        webViewListeners = builder.webViewListeners;
        // The activity's content view must already contain R.id.webview when create is called.
        webView = activity.findViewById(R.id.webview);
        pluginThread.start();
        pluginHandler = new Handler(pluginThread.getLooper());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Added before any page loads, so the first page already sees androidBridge.
        webView.addJavascriptInterface(this, "androidBridge");
        webView.setWebViewClient(new BridgeWebViewClient());

        for (Class<? extends Plugin> pluginClass : builder.plugins) {
            registerPlugin(pluginClass);
        }
        // A recreated activity gets its pages back; a new one opens the server URL.
        if (builder.instanceState == null || webView.restoreState(builder.instanceState) == null) {
            // Also reached when restoreState returns null, as for a bundle without saved web view
            // state. setConfig must have been given, since config is read here.
            webView.loadUrl(config.getServerUrl());
        }
    }

    /**
     * The plugin needs a constructor without arguments; one that can't be built is logged and left
     * out, so calls to it are rejected as not implemented. bridge is set before load, so load can
     * already use it.
     */
    private void registerPlugin(Class<? extends Plugin> pluginClass) {
        try {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(getPluginId(pluginClass), plugin);
            plugin.load();
        } catch (ReflectiveOperationException e) {
            Logger.error("Unable to load plugin " + pluginClass.getName(), e);
        }
    }

    /**
     * A non-empty annotation name wins. Otherwise the simple class name is used, so a DevicePlugin
     * class without a name gets the id DevicePlugin.
     */
    private static String getPluginId(Class<? extends Plugin> pluginClass) {
        CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
        if (annotation != null && !annotation.name().isEmpty()) {
            return annotation.name();
        }
        return pluginClass.getSimpleName();
    }

    /**
     * Called by the page with one plugin call. The method runs on the plugin thread.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        PluginCall call;
        try {
            JSONObject json = new JSONObject(message);
            // Missing or non-object options become an empty object, so a plugin always gets
            // options.
            JSONObject options = json.optJSONObject("options");
            call = new PluginCall(this, json.getString("callbackId"), json.getString("pluginId"),
                    json.getString("methodName"), new JSObject(options == null ? "{}" : options.toString()));
        } catch (JSONException e) {
            // A message that isn't JSON, or lacks callbackId, pluginId or methodName, is logged
            // and dropped, and the page gets no answer.
            Logger.error("Unreadable bridge message: " + message, e);
            return;
        }
        Plugin plugin = plugins.get(call.getPluginId());
        Method method = plugin == null ? null : findPluginMethod(plugin, call.getMethodName());
        // An unknown plugin or method is rejected at once on this thread; the plugin thread is not
        // used.
        if (method == null) {
            call.reject("\"" + call.getPluginId() + "." + call.getMethodName() + "()\" is not implemented on android");
            return;
        }
        // postMessage returns before the method runs; the call is kept and invoked later on the
        // plugin thread.
        pluginHandler.post(() -> {
            try {
                method.invoke(plugin, call);
            } catch (InvocationTargetException e) {
                // The plugin's own exception is unwrapped. If it has no message, String.valueOf
                // makes the rejection text null.
                Logger.error("Plugin method failed: " + call.getMethodName(), e.getCause());
                call.reject(String.valueOf(e.getCause().getMessage()));
            } catch (IllegalAccessException e) {
                call.reject(e.getMessage());
            }
        });
    }

    /**
     * getMethods lists public methods only, inherited ones included. A match must carry
     * PluginMethod and take exactly one PluginCall, and among overloads the first one listed is
     * taken.
     */
    private static Method findPluginMethod(Plugin plugin, String methodName) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)
                    && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == PluginCall.class) {
                return method;
            }
        }
        return null;
    }

    /**
     * A null error means success, with data attached; otherwise the answer carries error.message.
     * Plugin methods reach this from the plugin thread.
     */
    void sendResponse(PluginCall call, JSObject data, String error) {
        JSObject response = new JSObject();
        response.put("callbackId", call.getCallbackId());
        response.put("pluginId", call.getPluginId());
        response.put("methodName", call.getMethodName());
        response.put("success", error == null);
        if (error == null) {
            response.put("data", data);
        } else {
            response.put("error", new JSObject().put("message", error));
        }
        // The response's JSON text is pasted into the script as an object literal, for example
        // fromNative({...,"success":false,"error":{"message":"..."}}).
        String script = "window.Capacitor.fromNative(" + response + ")";
        mainHandler.post(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * True when a plugin takes the URL, and the web view must not load it.
     */
    private boolean shouldOverrideLoad(Uri url) {
        // Plugins are asked in registration order, and a null answer counts as no opinion. The
        // first true ends the loop, so later plugins are not asked.
        for (Plugin plugin : plugins.values()) {
            Boolean overridden = plugin.shouldOverrideLoad(url);
            if (overridden != null && overridden) {
                return true;
            }
        }
        return false;
    }

    /**
     * Serves the web app's js, css and html from the file cache, else fetches them through
     * CacheManage's client and saves them there.
     */
    private WebResourceResponse interceptStaticFile(WebResourceRequest request) {
        // Called on the WebView's request thread, so the blocking fetch below holds up only this
        // request. Returning null lets the web view load the URL itself.
        String url = request.getUrl().toString();
        // Only GET requests over http or https (both start with http) are handled, and only for
        // URLs that CacheUtils marks as cacheable.
        if (!"GET".equalsIgnoreCase(request.getMethod()) || !url.startsWith("http")
                || !CacheUtils.checkUrlIsNeedCache(url)) {
            return null;
        }
        String mimeType = getMimeType(url);
        File cacheFile = CacheUtils.getCacheFileByUrl(activity, url);
        // A cache hit is served without any network request.
        if (cacheFile != null) {
            return new WebResourceResponse(mimeType, "UTF-8", CacheUtils.createFileInputStream(cacheFile));
        }
        Response response = CacheManage.getInstance().getStaticFileSync(request);
        // With no response, or with a non-2xx status, the web view loads the URL normally and
        // nothing is cached.
        if (response == null) {
            return null;
        }
        // The response is closed once its body has been read or an error is caught.
        try (Response ignored = response) {
            if (!response.isSuccessful()) {
                return null;
            }
            byte[] bytes = response.body().bytes();
            // The bytes are saved before serving, so the next request for this URL is a cache hit.
            // Every cached file is labelled UTF-8.
            CacheUtils.save(activity, url, bytes);
            return new WebResourceResponse(mimeType, "UTF-8", new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            Logger.error("Unable to fetch " + url, e);
            return null;
        }
    }

    private static String getMimeType(String url) {
        String path = Uri.parse(url).getPath();
        if (path.endsWith(".js")) {
            return "application/javascript";
        }
        return path.endsWith(".css") ? "text/css" : "text/html";
    }

    /**
     * Both shouldOverrideUrlLoading overloads are kept, so WebViews that call the String form also
     * reach the plugins. Each event hook runs super first, then every listener in the order it was
     * added.
     */
    private class BridgeWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideLoad(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOverrideLoad(Uri.parse(url));
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return interceptStaticFile(request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            for (WebViewListener listener : webViewListeners) {
                listener.onPageStarted(view);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            for (WebViewListener listener : webViewListeners) {
                listener.onPageLoaded(view);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            for (WebViewListener listener : webViewListeners) {
                listener.onReceivedError(view, request, error);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            for (WebViewListener listener : webViewListeners) {
                listener.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            for (WebViewListener listener : webViewListeners) {
                listener.onReceivedHttpError(view);
            }
        }
    }

    public App getApp() {
        return app;
    }

    public WebView getWebView() {
        return webView;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public CapConfig getConfig() {
        return config;
    }

    /**
     * Always true; this bridge never asks the activity to stop running.
     */
    public boolean shouldKeepRunning() {
        return true;
    }

    /**
     * The counterpart of restoreState in the constructor; the bundle comes back through
     * Builder.setInstanceState.
     */
    public void saveInstanceState(Bundle outState) {
        webView.saveState(outState);
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    public void onStop() {
    }

    /**
     * Plugins are told in registration order. The plugin thread then quits after the messages
     * already due, and calls posted after that do not run.
     */
    public void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
        pluginThread.quitSafely();
    }

    /**
     * The web view can't be used after destroy, so this must come after onDestroy's plugin work.
     */
    public void onDetachedFromWindow() {
        webView.removeAllViews();
        webView.destroy();
    }

    /**
     * No plugin asks for permissions through the bridge: the activity handles every result.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    /**
     * Never handles a result, so the activity deals with every one.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * An intent that carries a URL opens it in the web view.
     */
    public void onNewIntent(Intent intent) {
        // Only ACTION_VIEW intents with data are handled; others are ignored.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            webView.loadUrl(intent.getData().toString());
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Collects what the constructor reads. create builds the Bridge, which registers plugins and
     * starts loading at once, so everything must be set before create.
     */
    public static class Builder {
        private final AppCompatActivity activity;
        private Bundle instanceState;
        private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
        private final List<WebViewListener> webViewListeners = new ArrayList<>();
        private CapConfig config;

        public Builder(AppCompatActivity activity) {
            this.activity = activity;
        }

        public Builder setInstanceState(Bundle instanceState) {
            this.instanceState = instanceState;
            return this;
        }

        /**
         * Classes are appended and keep their order. A class added twice is built twice, and the
         * second instance replaces the first by id.
         */
        public Builder addPlugins(List<Class<? extends Plugin>> plugins) {
            this.plugins.addAll(plugins);
            return this;
        }

        public Builder addWebViewListener(WebViewListener webViewListener) {
            webViewListeners.add(webViewListener);
            return this;
        }

        public Builder setConfig(CapConfig config) {
            this.config = config;
            return this;
        }

        public Bridge create() {
            return new Bridge(this);
        }
    }
}
