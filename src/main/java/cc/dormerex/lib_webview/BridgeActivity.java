/*
 * Hosts a WebView app: init stores plugins and a config and builds a Bridge, after which every
 * lifecycle, permission, activity result, intent and configuration callback is forwarded to it. It
 * also starts asset caching through CacheManage. A FrameLayout overlay reports that the first page
 * could not be reached, driven by a WebView listener and two flags. Until init runs the bridge is
 * null and the forwarding methods return early.
 */
package cc.dormerex.lib_webview;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import chihane.utils.Network;
import chihane.utils.T;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BridgeActivity extends AppCompatActivity {
    private static String TAG = "CacheManage";

    /**
     * Null until init builds it, which is why each lifecycle override checks for null before
     * forwarding.
     */
    protected Bridge bridge;

    /**
     * Replaced in load by the bridge's shouldKeepRunning answer, so the true default only holds
     * before init.
     */
    protected boolean keepRunning = true;

    // 首页是否加载成功
    private boolean homeLoaded = false;
    // 首页是否加载出错
    private boolean homeError = false;

    // 错误提示界面
    private FrameLayout frameLayoutHomeError;

    /**
     * Raised on every onStart and lowered, never below zero, in onStop when a bridge exists.
     * Reaching zero reports the app as inactive.
     */
    private int activityDepth = 0;

    private List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    /**
     * Created together with the activity so that onCreate can hand it the saved state before init
     * adds plugins, listener and config.
     */
    private final Bridge.Builder bridgeBuilder = new Bridge.Builder(this);
    private CapConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridgeBuilder.setInstanceState(savedInstanceState);
        setContentView(R.layout.bridge_layout_main);

        // Only the layout and overlay are set up here. The bridge is built when init is called, so
        // a subclass calls init after super.onCreate for the saved state set above to reach the
        // builder.
        initFrameLayoutHomeError();
    }

    /**
     * Sends the same GET twice on a background thread through a client with a 10 MiB (1024 * 1024
     * * 10 bytes) disk cache. It logs the headers and whether each response came from cache or
     * network, and closes each body after use.
     */
    private void testCache() {
        File cacheFile = new File(getExternalCacheDir().toString(), "cache");
        Cache cache = new Cache(cacheFile, 1024 * 1024 * 10);
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient.Builder().cache(cache).build();
                Request request = new Request.Builder().url("https://test.app.example/easy/static/js/16.42de9cb3.chunk.js").get().build();
                Call call = okHttpClient.newCall(request);
                Response response1 = null;
                try {
                    response1 = call.execute();

                    Log.i(TAG, ">>" + response1.request().headers().toString());
                    Log.i(TAG, ">>" + response1.headers().toString());

                    Log.i(TAG, "testCache: response1 cache :" + response1.cacheResponse());
                    Log.i(TAG, "testCache: response1 network :" + response1.networkResponse());

                    response1.body().close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                Call call2 = okHttpClient.newCall(request);
                Log.i(TAG, "请求");
                try {
                    Response response2 = call2.execute();
                    Log.i(TAG, "testCache: response2 cache :" + response2.cacheResponse());
                    Log.i(TAG, "testCache: response2 network :" + response2.networkResponse());
                    Log.i(TAG, "testCache: response1 equals response2:" + response2.equals(response1));
                    response2.body().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Both arguments are stored and the bridge is built at once through load, so they must be
     * complete before the call.
     */
    protected void init(List<Class<? extends Plugin>> plugins, CapConfig config) {
        this.initialPlugins = plugins;
        this.config = config;

        this.load();
    }

    /**
     * Load the main WebView, which loads the app itself into the WebView.
     * Also, installs any native plugins the app uses.
     */
    private void load() {
        Logger.debug("Starting BridgeActivity");
        // The listener drives the overlay. onPageStarted clears homeError while the home page is
        // unloaded, a host lookup error sets it and shows the overlay, and onPageLoaded hides the
        // overlay only if no error arrived since the start. Example: offline, the first load
        // fails, so homeError is true and onPageLoaded does nothing. Refresh restarts the page and
        // clears the flag, and a clean finish sets homeLoaded, after which errors never show the
        // overlay.
        bridge = bridgeBuilder
                .addPlugins(initialPlugins)
                .addWebViewListener(new WebViewListener() {
                    @Override
                    public void onPageStarted(WebView webView) {
                        super.onPageStarted(webView);
                        // Clearing the flag here makes a reload after a failed attempt count as a
                        // fresh try.
                        if (!homeLoaded) {
                            homeError = false;
                        }
                    }

                    @Override
                    public void onPageLoaded(WebView webView) {
                        super.onPageLoaded(webView);

                        if (!homeLoaded & !homeError) {
                            // 已经加载完成
                            homeLoaded = true;
                            frameLayoutHomeError.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(webView, request, error);
                        // Only a host lookup error before the first successful
                        // load shows the overlay. Other error codes leave it unchanged.
                        if (!homeLoaded && error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP) {
                            homeError = true;
                            frameLayoutHomeError.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(webView, errorCode, description, failingUrl);
                        // Applies the same rule as the WebResourceError overload for the callback
                        // that reports only an int code.
                        if (!homeLoaded & errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                            /**
                             * errorCode  -2:{@link ERROR_HOST_LOOKUP}
                             */
                            homeError = true;
                            frameLayoutHomeError.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onReceivedHttpError(WebView webView) {
                        // Only delegates, so HTTP error statuses never change the overlay.
                        super.onReceivedHttpError(webView);
                    }

                })
                .setConfig(config)
                .create();

        // Determine if we have any url/intent params and launch them if so
        this.keepRunning = this.bridge.shouldKeepRunning();
        // The bridge exists by now, so onNewIntent hands the launch intent to it instead of
        // dropping it.
        this.onNewIntent(this.getIntent());

        // initPackage must run first, because initAssetManifest reads the OkHttp client and bridge
        // it stores. The application context is kept by the singleton beyond this activity.
        CacheManage.getInstance().initPackage(getApplicationContext(),getBridge());
        CacheManage.getInstance().initAssetManifest();

    }

    /**
     * Get the Bridge managed by this BridgeActivity.
     */
    public Bridge getBridge() {
        return this.bridge;
    }

    /*
     *
     * Mostly lifecycle management, pass to the bridge
     *
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save any relevant Bridge state
        if (bridge == null) {
            return;
        }
        bridge.saveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.debug("App started");

        // Counted before the null check, so starts that happen before init still raise the depth.
        activityDepth++;
        if (bridge == null) {
            return;
        }
        bridge.onStart();
    }

    @Override
    public void onRestart() {
        Logger.debug("App restarted");
        super.onRestart();

        if (bridge == null) {
            return;
        }
        bridge.onRestart();
    }

    @Override
    public void onResume() {
        Logger.debug("App resumed");
        super.onResume();

        if (bridge == null) {
            return;
        }
        // The app is reported active before the bridge's own resume handling runs.
        bridge.getApp().fireStatusChange(true);
        bridge.onResume();
    }

    @Override
    public void onPause() {
        Logger.debug("App paused");
        super.onPause();

        if (bridge == null) {
            return;
        }
        bridge.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        Logger.debug("App stopped");

        if (bridge == null) {
            return;
        }
        // Example: one onStart gives depth 1, and this onStop lowers it to 0 and reports the app
        // inactive. Math.max keeps an extra stop at 0, which reports inactive again.
        activityDepth = Math.max(0, activityDepth - 1);
        if (activityDepth == 0) {
            bridge.getApp().fireStatusChange(false);
        }
        bridge.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.debug("App destroyed");
        super.onDestroy();

        if (bridge == null) {
            return;
        }
        bridge.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (bridge == null) {
            return;
        }

        bridge.onDetachedFromWindow();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The bridge is asked first. The framework default runs only when there is no bridge or
        // the bridge reports the result unhandled; onActivityResult below follows the same rule.
        if (bridge == null || !bridge.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (bridge == null || !bridge.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null intent is ignored, as is any intent that arrives before the bridge exists.
        if (this.bridge != null && intent != null) {
            this.bridge.onNewIntent(intent);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (bridge == null) {
            return;
        }
        bridge.onConfigurationChanged(newConfig);
    }

    // 初始化错误页面
    private void initFrameLayoutHomeError() {
        frameLayoutHomeError = findViewById(R.id.frameLayoutHomeError);
        // Shown at creation when there is no connection, before any page load has been tried.
        frameLayoutHomeError.setVisibility(Network.connected(this) ? View.GONE : View.VISIBLE);
        findViewById(R.id.buttonRefresh).setOnClickListener(v -> {
            // While offline the button only shows a toast. With a connection it reloads, and the
            // listener's onPageStarted then clears the error flag.
            if (!Network.connected(this)) {
                T.showShort(this, "网络已断开，请检查连接");
                return;
            }
            getBridge().getWebView().reload();
        });
    }
}
