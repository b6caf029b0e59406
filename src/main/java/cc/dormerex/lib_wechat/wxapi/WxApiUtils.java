/*
 * Wraps the WeChat OpenSDK. The constructor creates and registers an IWXAPI for the app ID and
 * stores it, along with a response handler, in static fields that code outside the instance can
 * reach. The login methods keep a LoginCallback and send an authorization request whose state
 * carries the bind flag; the handler later reads that state back and passes the returned code to
 * the callback. The share methods load a bitmap, attach a thumbnail, and send a SendMessageToWX
 * request for the chosen scene. Every send first passes checkApiNotAvailable, which shows a toast
 * through WxApiHelper when WeChat is not installed.
 */
package cc.dormerex.lib_wechat.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import cc.dormerex.lib_utils.image.ImageHelper;
import cc.dormerex.lib_wechat.WxApiHelper;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxApiUtils {

    private final static String TAG = "WxApiUtils";

    /**
     * These fields are static, so building another WxApiUtils replaces the API and handler seen by
     * all code.
     */
    public static IWXAPI api;
    public static IWXAPIEventHandler eventHandler;
    private final Context mContext;

    /**
     * Only the latest login's callback is kept: a second login before the first response replaces
     * it, and the response goes to whichever callback was set last.
     */
    private LoginCallback mLoginCallback;


    /**
     * 分享场景标记
     */
    public @interface Scene {
    }

    public WxApiUtils(Context context, String appId) {
        IWXAPI API = WXAPIFactory.createWXAPI(context, appId);
        API.registerApp(appId);
        this.mContext = context;
        // Setting the static api here is what lets checkApiNotAvailable pass for any later call.
        api = API;
        initWXAPIEventHandler();
    }

    private void initWXAPIEventHandler() {
        eventHandler = new IWXAPIEventHandler() {
            @Override
            public void onResp(BaseResp baseResp) {
                // Only successful responses are handled. A cancelled or denied login never reaches
                // mLoginCallback, and other response types are ignored.
                if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                    switch (baseResp.getType()) {
                        // 授权登录的响应
                        case ConstantsAPI.COMMAND_SENDAUTH:
                            SendAuth.Resp r = (SendAuth.Resp) baseResp;
                            boolean isForBind = false;
                            // state comes back as login sent it; for example, "true" gives
                            // isForBind true. An empty state keeps false, and any text other than
                            // "true" (case-insensitive) parses to false.
                            if (!TextUtils.isEmpty(r.state)) {
                                isForBind = Boolean.parseBoolean(r.state);
                            }
                            mLoginCallback.onCallback(r.code, isForBind);
                            break;
                    }
                }
            }

            @Override
            public void onReq(BaseReq baseReq) {

            }
        };
    }


    /**
     * 微信登录
     *
     * @param isForBind 是否用于绑定，而并非登录
     * @param callback  结果回调
     */
    public void login(boolean isForBind, LoginCallback callback) {
        // Send the authorization request
        if (checkApiNotAvailable()) {
            return;
        }
        Log.i("WXEntryActivity", "发送请求");
        this.mLoginCallback = callback;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The bind flag travels in state and is read back in onResp; for example, isForBind true
        // sends "true".
        req.state = String.valueOf(isForBind);
        req.transaction = buildTransaction("login");
        api.sendReq(req);
    }

    /**
     * Behaves like login(false, callback): state is always "false", so the response always reports
     * forBind as false.
     */
    public void login(LoginCallback callback) {
        // Send the authorization request
        if (checkApiNotAvailable()) {
            return;
        }
        Log.i("WXEntryActivity", "发送请求");
        this.mLoginCallback = callback;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = String.valueOf(false);
        req.transaction = buildTransaction("login");
        api.sendReq(req);
    }

    /**
     * @param appletID   小程序的原始ID
     * @param appletPath 小程序路径
     * @param title      小程序分享出来的标题
     * @param coverImg   分享出来图片的https地址或base64字符串
     * @param url        旧版微信，将跳转到此网页地址
     */
    public void shareToApplet(String appletID, String appletPath, String title, String coverImg, String url) {
        if (checkApiNotAvailable()) {
            return;
        }
        // 初始化一个WXMiniProgramObject，填写xcxId，path
        WXMiniProgramObject object = new WXMiniProgramObject();
        object.webpageUrl = url; // 兼容低版本的网页链接
        // Shared cards always point at the release mini program, unlike goToApplet, which takes
        // the type from its caller.
        object.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
        object.userName = appletID;     // 小程序原始id
        object.path = appletPath;            //小程序页面路径
        WXMediaMessage msg = new WXMediaMessage(object);
        msg.title = title;                    // 小程序分享消息卡片的标题

        Bitmap bmp;
        // A coverImg starting with "https:" is fetched as a network image; anything else,
        // including an "http:" address, is decoded as base64.
        if (coverImg.startsWith("https:")) {
            bmp = ImageHelper.getBitmap(coverImg);
        } else {
            bmp = ImageHelper.base64ToBitmap(coverImg);
        }
        // If no bitmap could be produced, the user sees a toast and no request is sent.
        if (bmp == null) {
            WxApiHelper.getInstance().toastMessage("您分享的图片不存在，请稍后重试");
            return;
        }
        Bitmap thumbBmp = ImageHelper.compressThumb550128(bmp);

        msg.setThumbImage(thumbBmp);                   // 小程序消息卡片的封面
        // Both bitmaps are recycled only after setThumbImage has taken the thumbnail, so these
        // lines must stay after that call.
        bmp.recycle();
        thumbBmp.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("miniProgram");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        api.sendReq(req);
    }


    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type: "login" at 12345 ms gives
        // "login12345". A null type gives just "12345".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 分享消息到朋友
     *
     * @param url    需要跳转的网页
     * @param title  分享的标题
     * @param desc   分享的描述
     * @param imgUrl 分享的图片链接
     */
    public void shareUrlToSession(String url, String title, String desc, String imgUrl) {
        shareUrl(url, title, desc, imgUrl, SendMessageToWX.Req.WXSceneSession);
    }

    /**
     * 分享消息到朋友圈
     *
     * @param url    需要跳转的网页
     * @param title  分享的标题
     * @param desc   分享的描述
     * @param imgUrl 分享的图片链接
     */
    public void shareUrlToTimeline(String url, String title, String desc, String imgUrl) {
        shareUrl(url, title, desc, imgUrl, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * 分享图片消息到微信聊天界面
     *
     * @param imgUrl 图片地址
     */
    public void shareImageToSession(String imgUrl) {
        shareImage(imgUrl, SendMessageToWX.Req.WXSceneSession);
    }

    /**
     * 分享图片消息到微信朋友圈
     *
     * @param imgUrl 图片地址
     */
    public void shareImageToTimeline(String imgUrl) {
        shareImage(imgUrl, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * 分享图片
     */
    public void shareImage(String imgUrl, int scene) {
        if (checkApiNotAvailable()) {
            return;
        }

        // Unlike shareUrl and shareToApplet, imgUrl is always loaded through getBitmap, with no
        // base64 branch.
        Bitmap bmp = ImageHelper.getBitmap(imgUrl);
        if (bmp == null) {
            WxApiHelper.getInstance().toastMessage("您分享的图片不存在，请稍后重试");
            return;
        }
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // compressThumb15032 makes the thumbnail for both image and web-page shares, while the
        // applet card uses compressThumb550128.
        Bitmap thumbBmp = ImageHelper.compressThumb15032(bmp);
        msg.setThumbImage(thumbBmp);
        bmp.recycle();
        thumbBmp.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = scene;

        api.sendReq(req);
    }

    public void shareUrl(String url, String title, String desc, String imgUrl, int scene) {
        if (checkApiNotAvailable()) {
            return;
        }

        WXMediaMessage msg = new WXMediaMessage();

        Bitmap bmp;
        // Makes the same choice as shareToApplet: an "https:" prefix means a network fetch, and
        // anything else is decoded as base64.
        if (imgUrl.startsWith("https:")) {
            bmp = ImageHelper.getBitmap(imgUrl);
        } else {
            bmp = ImageHelper.base64ToBitmap(imgUrl);
        }
        if (bmp == null) {
            WxApiHelper.getInstance().toastMessage("您分享的图片不存在，请稍后重试");
            return;
        }
        Bitmap thumbBmp = ImageHelper.compressThumb15032(bmp);
        msg.setThumbImage(thumbBmp);
        bmp.recycle();
        thumbBmp.recycle();

        msg.title = title;
        msg.description = desc;
        // The web-page object holds only the URL; the title, description and thumbnail set on the
        // message make up the visible card.
        msg.mediaObject = new WXWebpageObject(url);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;

        api.sendReq(req);
    }

    /**
     * Opens a mini program directly rather than sharing one. No image is loaded, and releaseType
     * goes through unchanged as the SDK's mini program type.
     */
    public void goToApplet(String appletID, String appletPath, int releaseType) {
        if (checkApiNotAvailable()) {
            return;
        }

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = appletID; // 填小程序原始id
        req.path = appletPath;                  //拉起小程序页面的可带参路径
        req.miniprogramType = releaseType;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }

    /**
     * Returns true, meaning unavailable, silently when no API exists yet, or with a toast when
     * WeChat is not installed. Every caller returns at once on true.
     */
    private boolean checkApiNotAvailable() {
        if (api == null) {
            return true;
        }
        if (!api.isWXAppInstalled()) {
            WxApiHelper.getInstance().toastMessage("您还没有安装微信，请安装合适版本的微信");
            return true;
        }
        return false;
    }

    /**
     * Receives the authorization code and the bind flag echoed back through the request state.
     */
    public interface LoginCallback {
        /**
         * @param code  登录码
         * @param forBind 是否是绑定回调
         */
        void onCallback(String code, boolean forBind);
    }

}
