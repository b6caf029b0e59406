/*
 * Decides whether a WebView navigation is handed to another app instead of being loaded. weixin:
 * and tel: links, and any URI whose __target query parameter is _browser, are opened with an
 * ACTION_VIEW intent. True is returned once a URI has been handed off, and false lets the load
 * continue.
 */
package cc.dormerex.senguopfbill.lib.special;

import android.content.Intent;
import android.net.Uri;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import chihane.utils.T;

@CapacitorPlugin
public class CommonOverrideCapPlugin extends Plugin {
    public static final String TAG = "SomeCapPlugin";


    @Override
    public void load() {
        super.load();
    }

    /**
     * Checks run in order and the first match wins; all three matches end in the same openByIntent
     * call.
     */
    @Override
    public Boolean shouldOverrideLoad(Uri uri){
        String urlString = uri.toString();
        if(interceptedByWeixin(urlString)){
            openByIntent(uri);
            return true;
        }
        if(interceptedByTel(urlString)){
            openByIntent(uri);
            return true;
        }
        if(interceptedByBrowser(uri)){
            openByIntent(uri);
            return true;
        }
        return false;
    }

    /**
     * 是否为微信协议
     */
    private boolean interceptedByWeixin(String url) {
        return url.startsWith("weixin://");
    }
    /**
     * 是否为拨打电话协议
     */
    private boolean interceptedByTel(String url) {
        return url.startsWith("tel:");
    }
    /**
     * 是否要求用外部浏览器打开
     */
    private boolean interceptedByBrowser(Uri uri) {
        // getQueryParameter throws for opaque URIs such as "mailto:a@b", so the catch treats those
        // as not targeted at the browser.
        try {
            String target = uri.getQueryParameter("__target");
            return target != null && target.equals("_browser");
        }catch (Exception e){

        }
        return false;
    }
    private void openByIntent(Uri uri) {
        // startActivity throws when no installed app handles the URI; the exception is caught and
        // a short message is shown instead.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            this.getActivity().startActivity(intent);
        } catch (Exception e) {
            T.showShort(this.getActivity(), "无法打开");
        }
    }
}
