package cc.dormerex.senguopfbill.lib.special;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.senguopfbill.view.WebViewActivity;

@CapacitorPlugin
public class NewBrowserOverrideCapPlugin extends CommonOverrideCapPlugin {

    @Override
    public Boolean shouldOverrideLoad(Uri uri){
        String urlString = uri.toString();
        if(interceptedByNewWebView(urlString)){
            openNewWebView(uri);
            return true;
        }
        return super.shouldOverrideLoad(uri);
    }

    private boolean interceptedByNewWebView(String urlString) {
        // Parsing and reading the query can throw for opaque URIs; such a failure counts as no
        // match.
        try {
            Uri uri = Uri.parse(urlString);
            String host = uri.getHost();
            String target = uri.getQueryParameter("__target");
            if(host != null && host.equals("www.vendor.example")) {
                return true;
            }
            if(target != null && target.equals("_activity")) {
                return true;
            }
        }catch (Exception e){

        }
        return false;
    }
    private void openNewWebView(Uri uri) {
        Intent intent = new Intent(this.getActivity(), WebViewActivity.class);

        // Two extras are passed through from query parameters; if a parameter is missing, its
        // extra is stored as null.
        Bundle bundle = new Bundle();
        bundle.putString(WebViewActivity.EXTRA_URL, uri.toString());
        bundle.putString("EXTRA_ACTIONBAR_STYLE", uri.getQueryParameter("__navigationStyle"));
        bundle.putString("EXTRA_NAVIGATION_MODE", uri.getQueryParameter("__navigationMode"));

        intent.putExtras(bundle);
        this.getActivity().startActivity(intent);
    }
}
