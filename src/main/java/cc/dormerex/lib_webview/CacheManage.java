/*
 * Keeps one process-wide OkHttp client with a 500 MiB disk cache and uses it to prefetch and serve
 * the web app's static files. BridgeActivity first calls initPackage, which stores the context and
 * bridge and builds the client. It then calls initAssetManifest, which downloads the asset
 * manifest from the bridge's host and queues an async fetch for each listed js, css or html file
 * that CacheUtils has not stored yet. getStaticFileSync serves WebView requests through the same
 * client.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheManage {
    private static final String TAG = "CacheManage";

    private Context mContext;
    private Bridge mBridge;
    /**
     * Null until initPackage runs initOkHttp.
     */
    private OkHttpClient mOkHttpClient;

    /**
     *  单例的实例化
     * */
    private static class SINGLETON {
        /**
         * Created when the holder class is first initialized, which happens on the first
         * getInstance call.
         */
        public static CacheManage INSTANCE = new CacheManage();
    }

    private static final String ASSET_MANIFEST = "/easy/asset-manifest.json";


    public static CacheManage getInstance() {
        return SINGLETON.INSTANCE;
    }


    private static final int TIME_OUT = 30;

    public void initPackage(Context context,Bridge bridge) {
        mContext = context;
        mBridge = bridge;
        initOkHttp();
    }

    private void initOkHttp(){
        // The OkHttp cache lives in a "cache" subdirectory of the external cache dir, beside the
        // per-path files CacheUtils writes there. 1024 * 1024 * 500 = 524,288,000 bytes.
        File cacheFile = new File(mContext.getExternalCacheDir().toString(), "cache");
        Cache cache = new Cache(cacheFile, 1024 * 1024 * 500);

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.cookieJar(new WebviewCookieHandler());
        httpBuilder.connectTimeout(TIME_OUT, TimeUnit.SECONDS);
        httpBuilder.readTimeout(TIME_OUT, TimeUnit.SECONDS);
        httpBuilder.writeTimeout(TIME_OUT, TimeUnit.SECONDS);
        // Redirect responses are returned as they are instead of being followed.
        httpBuilder.followRedirects(false);
        httpBuilder.cache(cache);
        mOkHttpClient = httpBuilder.build();
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;

    }

    /**
     * 读取资源清单，预取尚未缓存的静态文件
     */
    public void initAssetManifest() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority(mBridge.getConfig().getHostname())
                .path(ASSET_MANIFEST);

        Request.Builder requestBuilder =
                new Request.Builder().get().url(builder.build().toString());
        getOkHttpClient()
                .newCall(requestBuilder.build())
                .enqueue(
                        new Callback() {
                            // A failed manifest fetch is ignored, with no retry, so nothing is
                            // prefetched.
                            @Override
                            public void onFailure(Call call, IOException e) {
                            }

                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {
                                // The manifest must be a JSON object holding a "files" object
                                // whose values are URL paths. Anything else raises JSONException,
                                // which stops the loop and is only printed.
                                String str = response.body().string();
                                try {
                                    JSONObject jsonObject = new JSONObject(str);
                                    JSONObject files = jsonObject.getJSONObject("files");
                                    Iterator<String> iterator = files.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();

                                        String fileUrl =
                                                new Uri.Builder()
                                                        .scheme("https")
                                                        .authority(mBridge.getConfig().getHostname())
                                                        .path(files.getString(key))
                                                        .toString();

                                        // The skip check reads the CacheUtils file store, not the
                                        // OkHttp cache.
                                        if (!CacheUtils.checkUrlIsNeedCache(fileUrl)
                                                || CacheUtils.getCacheFileByUrl(mContext, fileUrl)
                                                != null) {
                                            continue;
                                        }
                                        CacheManage.getInstance().getStaticFileAsync(fileUrl);

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    e.printStackTrace();
                                }
                            }
                        });
    }

    /**
     * 异步获取静态文件
     */
    public void getStaticFileAsync(String url) {
        // Returns quietly if initPackage has not run yet.
        if (mContext == null) {
            return;
        }


        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        getOkHttpClient()
                .newCall(request)
                .enqueue(
                        new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) { }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // 不读取内容，直接关闭响应体
                                response.body().close();
                            }
                        });
    }

    /**
     * 同步获取静态文件
     */
    public Response getStaticFileSync(WebResourceRequest request) {
        // Copies each header the WebView sent onto a blocking GET for the same URL. The caller
        // owns the returned Response and must close it. Any exception, including a failed call,
        // yields null.
        try {
            String url = request.getUrl().toString();

            Map<String, String> headers = request.getRequestHeaders();

            Request.Builder builder =
                    new Request.Builder().get().url(url);

            Headers.Builder headerBuilder = new Headers.Builder();

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                Log.i("abc", entry.getKey() + ":" + entry.getValue());
                headerBuilder.add(entry.getKey(), entry.getValue());
            }

            builder.headers(headerBuilder.build());
            return getOkHttpClient().newCall(builder.build()).execute();
        } catch (Exception ignored) {
        }

        return null;
    }
}
