/*
 * A single shared entry point over WxApiUtils. register builds one WxApiUtils from a context and
 * app ID, and each login, share and applet method passes its call on to it. Until register has
 * run, every one of those methods returns at once without doing anything, so register must come
 * first. toastMessage shows a short Toast on the main thread using the registered context, and
 * WxApiUtils calls it when WeChat is missing or an image cannot be loaded.
 */
package cc.dormerex.lib_wechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cc.dormerex.lib_wechat.wxapi.WxApiUtils;

public class WxApiHelper {

    private final static String TAG = "WxApiHelper";

    private Context mContext;
    private WxApiUtils mWxUtils;

    /**
     * 注册微信
     */
    public void register(Context context, String appID) {
        // A later register call returns here, so the first context and app ID stay in use even if
        // different ones are passed.
        if (mWxUtils != null) {
            return;
        }
        this.mContext = context;
        this.mWxUtils = new WxApiUtils(context, appID);
    }


    /**
     * Double-checked lazy singleton: the field is volatile, so the unsynchronized first read sees
     * a fully built instance, and the second check inside the lock stops two threads from each
     * creating one.
     */
    public static WxApiHelper getInstance() {
        if (instance == null) {
            synchronized (WxApiHelper.class) {
                if (instance == null) {
                    instance = new WxApiHelper();
                }
            }
        }
        return instance;
    }

    private static volatile WxApiHelper instance;

    /**
     * 微信登录
     */
    public void login(WxApiUtils.LoginCallback callback) {
        // This guard is shared by every forwarding method: before register, calls are dropped with
        // no callback and no error.
        if (mWxUtils == null) {
            return;
        }
        mWxUtils.login(callback);
    }

    /**
     * 微信登录
     *
     * @param isForBind 是否用于绑定
     */
    public void login(boolean isForBind, WxApiUtils.LoginCallback callback) {
        if (mWxUtils == null) {
            return;
        }
        mWxUtils.login(isForBind, callback);
    }


    /**
     * 分享至小程序
     */
    public void shareToApplet(String appletID, String appletPath, String title, String coverImg, String url) {
        if (mWxUtils == null) {
            return;
        }
        mWxUtils.shareToApplet(appletID, appletPath, title, coverImg, url);
    }

    /**
     * 分享URL至朋友
     */
    public void shareUrlToSession(String url, String title, String desc, String imgUrl) {
        if (mWxUtils == null) {
            return;
        }
        mWxUtils.shareUrlToSession(url, title, desc, imgUrl);
    }

    /**
     * 分享URL朋友圈
     */
    public void shareUrlToTimeline(String url, String title, String desc, String imgUrl) {
        if (mWxUtils == null) {
            return;
        }
        mWxUtils.shareUrlToTimeline(url, title, desc, imgUrl);
    }

    /**
     * 分享微信 图片至朋友
     */
    public void shareImageToSession(String imgUrl) {
        if (mWxUtils == null) {
            return;
        }
        mWxUtils.shareImageToSession(imgUrl);
    }

    /**
     * 分享微信 图片至朋友圈
     */
    public void shareImageToTimeline(String imgUrl) {
        if (mWxUtils == null) {
            return;
        }
        mWxUtils.shareImageToTimeline(imgUrl);
    }

    public void goToApplet(String appletID, String appletPath, int releaseType) {
        if (mWxUtils == null) {
            return;
        }
        mWxUtils.goToApplet(appletID, appletPath, releaseType);
    }

    /**
     * Posting to the main looper lets callers on any thread, such as the share paths that load
     * images, show the toast. It relies on mContext being set by register.
     */
    public void toastMessage(String message) {
        mainHandler.post(() -> Toast.makeText(
                mContext,
                message,
                Toast.LENGTH_SHORT
        ).show());
    }


    private Handler mainHandler = new Handler(Looper.getMainLooper());

}
