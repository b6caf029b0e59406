/*
 * Keeps a single shared pair of Baidu location clients: the main one serves one-shot coordinate
 * requests, and the assist one lends location to a WebView. Both clients are created together once
 * BaiduMapHelper has an application, and are rebuilt by the next call after destroy. getLocation
 * allows one pending request at a time, because the listener field doubles as a busy flag: it is
 * set when a request starts and cleared when the first location arrives, which also stops the
 * client.
 */
package cc.dormerex.lib_map.core;

import android.webkit.WebView;

import cc.dormerex.lib_map.BaiduMapHelper;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.Arrays;
import java.util.List;

public class BaiduCore
{
    /**
     * Null until an application is registered, and again after destroy.
     */
    private LocationClient mLocationClient = null;
    /**
     * Non-null exactly while a getLocation request is waiting for its first result.
     */
    private BDAbstractLocationListener locationListener;
    private LocationClient mAssistLocationClient = null;

    // 视为定位成功的 locType：GPS、网络、离线定位
    private final List<Integer> okLocTypeList = Arrays.asList(61, 161, 66);

    /**
     * 单例模式
     */
    private static class SINGLETON
    {
        /**
         * The holder class initialises on the first getInstance call, and JVM class initialisation
         * makes that creation happen once per class loader. The constructor is still public, so
         * other instances can be made directly.
         */
        public static BaiduCore INSTANCE = new BaiduCore();
    }

    public static BaiduCore getInstance()
    {
        return SINGLETON.INSTANCE;
    }

    public BaiduCore()
    {
        initBaidu();
    }

    private void initBaidu()
    {
        // Without an application both clients stay null, and every public entry point retries
        // here.
        if (BaiduMapHelper.getApplication() != null)
        {
            // Both clients are set together, so the assist client is non-null whenever the main
            // one is.
            if (mLocationClient == null)
            {
                mLocationClient = new LocationClient(BaiduMapHelper.getApplication());
                mLocationClient.setLocOption(getOptions());
                mAssistLocationClient = new LocationClient(BaiduMapHelper.getApplication());
                mAssistLocationClient.setLocOption(getOptions());
            }
        }
    }

    private boolean initAndCheckAvailable()
    {
        initBaidu();
        return mLocationClient != null;
    }

    /**
     * 销毁
     */
    public void destroy()
    {
        // After destroy, the next call that runs initBaidu rebuilds both clients, and a request
        // left pending no longer blocks it.
        locationListener = null;
        if (mLocationClient != null)
        {
            mLocationClient.stop();
            mLocationClient = null;
        }
        if (mAssistLocationClient != null)
        {
            mAssistLocationClient.stop();
            mAssistLocationClient = null;
        }
    }

    /**
     * 开启辅助定位，由 webView 使用定位能力
     *
     * @param webView 需要辅助定位的 webView
     */
    public void enableAssistanLocation(WebView webView)
    {
        // A true result means the assist client exists, because both clients are created together.
        if (initAndCheckAvailable())
        {
            mAssistLocationClient.start();
            mAssistLocationClient.enableAssistantLocation(webView);
        }
    }

    /**
     * 关闭辅助定位
     */
    public void disableAssistantLocation()
    {
        // Makes no attempt at initialisation; does nothing if the clients were never created or
        // were destroyed.
        if (mAssistLocationClient != null)
        {
            mAssistLocationClient.stop();
            mAssistLocationClient.disableAssistantLocation();
        }
    }

    /**
     * 获取坐标
     */
    public void getLocation(BaiduLocationCallback baiduLocationCallback)
    {
        // The boolean is ignored; the null check below handles failure and reports it to the
        // callback.
        initAndCheckAvailable();

        if (mLocationClient == null)
        {
            baiduLocationCallback.onFail("BaiduMap SDK尚未完成初始化");
            return;
        }

        // A second request made while one is pending fails at once rather than queueing.
        if (locationListener != null)
        {
            baiduLocationCallback.onFail("正在获取位置，请稍后再试");
            return;
        }

        _getLocation(baiduLocationCallback);
    }

    /**
     * 定位
     */
    private void _getLocation(BaiduLocationCallback baiduLocationCallback)
    {
        // The 1000 ms scan span would keep delivering results, but this listener handles only the
        // first and then stops the client.
        locationListener = new BDAbstractLocationListener()
        {
            @Override
            public void onReceiveLocation(BDLocation location)
            {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                // Coordinates are read from every result, but only loc types 61, 161 and 66 reach
                // onSuccess; any other type, such as 62, goes to onFail.
                if (okLocTypeList.contains(location.getLocType()))
                {
                    baiduLocationCallback.onSuccess(latitude, longitude);
                } else
                {
                    baiduLocationCallback.onFail("获取定位失败，请重试");
                }
                // The client may already have been cleared by destroy while the request was
                // pending.
                if (mLocationClient != null)
                {
                    mLocationClient.stop();
                    mLocationClient.unRegisterLocationListener(locationListener);
                }
                if (locationListener != null)
                {
                    // Clearing the flag lets the next getLocation start a new request.
                    locationListener = null;
                }
            }
        };
        // The listener is registered before start, so the first result is not missed.
        mLocationClient.registerLocationListener(locationListener);
        mLocationClient.start();
    }

    /**
     * 定位参数
     */
    private LocationClientOption getOptions()
    {
        // getOptions returns a new option object on each call, so the two clients never share one.
        // Coordinates come back as bd09ll, requests repeat every 1000 ms, and the Wi-Fi cache
        // timeout is 5 × 60 × 1000 = 300000 ms, which is five minutes.
        LocationClientOption option = new LocationClientOption();
        /*
         * 设置定位模式
         * LocationMode.Hight_Accuracy：高精度；
         * LocationMode. Battery_Saving：低功耗；
         * LocationMode. Device_Sensors：仅使用设备；
         */
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

        /*
         * 设置返回经纬度坐标类型
         * gcj02：国测局坐标；
         * bd09ll：百度经纬度坐标；
         * bd09：百度墨卡托坐标；
         * 海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标
         */
        option.setCoorType("bd09ll");

        /**
         * 设置发起定位请求的间隔，int类型，单位ms
         * 如果设置为0，则代表单次定位，即仅定位一次，默认为0
         * 如果设置非0，需设置1000ms以上才有效
         */
        option.setScanSpan(1000);

        /*
         * 设置是否使用GPS
         * 使用高精度和仅用设备两种定位模式的，参数必须设置为true
         */
        option.setOpenGps(true);

        /*
         * 设置是否当GPS有效时按照1S/1次频率输出GPS结果
         */
        option.setLocationNotify(true);

        /*
         * 设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
         */
        option.setIgnoreKillProcess(true);

        /*
         * 设置是否收集Crash信息，默认收集，即参数为false
         */
        option.SetIgnoreCacheException(false);

        /*
         * 设置缓存有效时间 (毫秒)
         */
        option.setWifiCacheTimeOut(5 * 60 * 1000);

        /*
         * 设置是否开启模拟定位
         */
        option.setEnableSimulateGps(false);

        return option;
    }

    public interface BaiduLocationCallback
    {
        /**
         * Coordinates are in the bd09ll system set in getOptions.
         */
        void onSuccess(double latitude, double longitude);

        /**
         * msg is a Chinese message meant for display to the user.
         */
        void onFail(String msg);
    }
}
