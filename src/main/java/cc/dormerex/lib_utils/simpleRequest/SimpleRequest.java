/*
 * Sends POST requests with enqueue, so post returns at once, and the Callback receives the outcome
 * and must close the response.
 */
package cc.dormerex.lib_utils.simpleRequest;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One-off HTTP requests, answered on OkHttp's threads.
 */
public class SimpleRequest {
    /**
     * One client is shared by every post, so they share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void post(String url, RequestBody body, Callback callback) {
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(callback);
    }
}
