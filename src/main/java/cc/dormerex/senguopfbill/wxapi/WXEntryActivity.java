/*
 * Receives the intents WeChat sends back, passes each one to WxApiUtils.api with
 * WxApiUtils.eventHandler, and then closes at once.
 */
package cc.dormerex.senguopfbill.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cc.dormerex.lib_wechat.wxapi.WxApiUtils;

/**
 * WeChat starts this activity with its responses; they go to WxApiUtils' event handler.
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent when the activity is already running.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (WxApiUtils.api != null) {
            WxApiUtils.api.handleIntent(intent, WxApiUtils.eventHandler);
        }
        // finish runs even when the API is not set yet, so the activity never stays on screen.
        finish();
    }
}
