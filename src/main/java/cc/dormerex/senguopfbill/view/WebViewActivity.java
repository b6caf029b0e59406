/*
 * Loads the URL passed in EXTRA_URL in its own WebView with JavaScript and DOM storage enabled,
 * and titles the screen after each page that finishes loading. Every navigation is first offered
 * to Pay.interceptedByAlipay, whose answer decides whether the WebView skips the URL. The back key
 * and the up arrow act differently: back steps through the page history first, while up always
 * closes the activity.
 */
package cc.dormerex.senguopfbill.view;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.senguopfbill.R;
import cc.dormerex.senguopfbill.lib.special.Pay;

/**
 * In-app browser for the pages that NewBrowserOverrideCapPlugin opens, with a back arrow in the
 * action bar. Alipay payment links go to the Alipay SDK.
 */
public class WebViewActivity extends AppCompatActivity {
    public static final String EXTRA_URL = "EXTRA_URL";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading the URL itself; false lets it load
                // as usual.
                return Pay.interceptedByAlipay(WebViewActivity.this, view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Set after every finished page, so the bar follows links and redirects, not just
                // the first URL.
                setTitle(view.getTitle());
            }
        });
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled above; it finishes at once without stepping
        // back through the history.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only when no history is left does back fall through to the default, which closes the
        // activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
