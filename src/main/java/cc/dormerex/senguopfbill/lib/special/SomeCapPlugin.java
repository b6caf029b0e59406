package cc.dormerex.senguopfbill.lib.special;

import android.content.Intent;
import android.net.Uri;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.senguopfbill.view.WebViewActivity;

import chihane.utils.T;

@CapacitorPlugin
public class SomeCapPlugin extends Plugin {
    public static final String TAG = "SomeCapPlugin";

    @Override
    public void load() {
        super.load();
    }

    @Override
    public Boolean shouldOverrideLoad(Uri url) {

        String stringUrl = url.toString();

        if(interceptedByWeixin(stringUrl)){
            //拦截后交由系统打开
            openByIntent(url);

            return true;
        }else if(interceptedByTel(stringUrl)){

            openByIntent(url);

            return true;
        }
        //apk下载
        else if(interceptedByAPK(stringUrl)){

            openByIntent(url);

            return true;
        }
        else if(interceptedByNewWebView(stringUrl)){

            openNewWebView(url);

            return true;
        }

        return false;
    }

    /**
     * 拦截 字符串 (以Weixin 开头的链接)
     * @param url url
     * @return boolean
     */
    private boolean interceptedByWeixin(String url){
        return url.startsWith("weixin://");
    }

    /**
     * 拦截 字符串 (电话 tel:开头的链接)
     * @param url url
     * @return boolean
     */
    private boolean interceptedByTel(String url){
        return url.startsWith("tel:");
    }

    /**
     * 通过url的host判断
     * @param url url
     * @return boolean
     */
    private boolean interceptedByNewWebView(String url){
        // Only the host is compared, so any scheme or path on that host matches. URIs with no
        // host, such as tel:, give null and therefore false.
        Uri uri = Uri.parse(url);
        String host = uri.getHost();

        return  "www.vendor.example".equals(host);
    }

    /**
     * 是否为android安装包
     * @param stringUrl url
     * @return boolean
     */
    private boolean interceptedByAPK(String stringUrl) {
        // Matches only when .apk ends the whole string, so a query such as x.apk?v=2 does not
        // match.
        return stringUrl.endsWith(".apk");
    }

    /**
     * 通过系统 Intent 打开链接
     * @param url url
     */
    private void openByIntent(Uri url){

        //使用原生打开方式
        try{
            // Failures such as ActivityNotFoundException, when no installed app handles the URI,
            // are caught here.
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            this.getActivity().startActivity(intent);
        } catch (Exception e){
            T.showShort(this.getActivity(),"无法打开");
        }

    }

    //打开新的WebView窗口
    private void openNewWebView(Uri url){
        Intent intent = new Intent(this.getActivity(), WebViewActivity.class);
        // The full URL string is passed under WebViewActivity.EXTRA_URL.
        intent.putExtra(WebViewActivity.EXTRA_URL, url.toString());
        this.getActivity().startActivity(intent);
    }
}
