/*
 * Activity-scoped front for the shared BaiduCore singleton. destroy and the assist-location calls
 * go straight to the singleton, while getLocation first asks for coarse and fine location
 * permission. Once a request succeeds, isGranted skips later requests for this instance. Because
 * every instance shares one BaiduCore, destroy on any instance tears down the clients for all of
 * them.
 */
package cc.dormerex.lib_map.core;

import android.Manifest;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_utils.permisson.PermissonUtils;

public class BaiduMap
{

    private final PermissonUtils permissonUtils;
    /**
     * Tracked per instance, so a new BaiduMap asks for permission again.
     */
    private boolean isGranted = false;
    private String[] needPermissions;

    public BaiduMap(AppCompatActivity activity)
    {
        this.permissonUtils = new PermissonUtils(activity);
        needPermissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public void destroy()
    {
        BaiduCore.getInstance().destroy();
    }

    /**
     * Unlike getLocation, no permission is requested here.
     */
    public void enableAssistanLocation(WebView webView)
    {
        BaiduCore.getInstance().enableAssistanLocation(webView);
    }

    public void disableAssistantLocation()
    {
        BaiduCore.getInstance().disableAssistantLocation();
    }

    public void getLocation(BaiduCore.BaiduLocationCallback baiduLocationCallback)
    {
        if (isGranted)
        {
            // Permission was already granted by this instance, so the request goes straight to the
            // core.
            BaiduCore.getInstance().getLocation(baiduLocationCallback);
        } else
        {
            permissonUtils.requestPermission(needPermissions, new PermissonUtils.OnPermissionResult()
            {
                @Override
                public void onSuccess()
                {
                    isGranted = true;
                    BaiduCore.getInstance().getLocation(baiduLocationCallback);
                }

                @Override
                public boolean onError()
                {
                    // On denial the callback gets a failure and isGranted stays false, so the next
                    // call asks again.
                    baiduLocationCallback.onFail("定位需要位置权限");
                    return false;
                }
            });
        }

    }

}
