/*
 * Exposes native device features to the page in a WebView through methods marked
 * @JavascriptInterface: speech output and recognition, QR scanning, printers, scales, WeChat login
 * and sharing, image saving, screen brightness, cookie flushing and app updates. The constructor
 * builds the audio, QR, printer, scale and image helpers once for the hosting activity, and the
 * bridge methods reuse them. Results go back to the page by loading a "javascript:" URL that calls
 * a function, usually one whose name the page passed in. Bridge methods are invoked off the UI
 * thread, so most of these loads are posted with runOnUiThread.
 */
package cc.dormerex.senguopfbill;

import android.os.Build;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_app.app.AppMethods;
import cc.dormerex.lib_app.bright.BrightUtils;
import cc.dormerex.lib_app.haptics.Haptics;
import cc.dormerex.lib_audio.Audio;
import cc.dormerex.lib_audio.asr.AsrInterface;
import cc.dormerex.lib_audio.speech.Speech;
import cc.dormerex.lib_print.PrinterHelper;
import cc.dormerex.lib_print.model.PrinterPlatform;
import cc.dormerex.lib_print.printer.PrinterFactory;
import cc.dormerex.lib_qrcode.core.QrCapture;
import cc.dormerex.lib_utils.download.DownloadHelper;
import cc.dormerex.lib_utils.image.ImageFile;
import cc.dormerex.lib_wechat.WxApiHelper;
import cc.dormerex.lib_weight.WeightFactory;
import cc.dormerex.lib_weight.WeightHelper;
import cc.dormerex.lib_weight.model.WeightPlatform;
import cc.dormerex.senguopfbill.global.App;
import cc.dormerex.senguopfbill.util.Updater;

import chihane.utils.T;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface{
    private final Audio audio;
    private final QrCapture qrCapture;
    private final PrinterFactory printer;
    private final WeightFactory weightFactory;
    private final ImageFile imageFile;
    /**
     * The activity and WebView this bridge serves: UI work is posted to this activity's thread and
     * every callback into the page is loaded into this WebView.
     */
    private final AppCompatActivity mActivity;
    private final WebView mWebview;

    /**
     * Build this bridge before the page calls any method on it. DownloadHelper is initialized here
     * so that updateApkByUrl can download later, and the ZQEB scale is connected right away rather
     * than waiting for setZqebBalance.
     */
    public WebAppInterface(AppCompatActivity activity, WebView webView) {
        this.mActivity = activity;
        this.mWebview = webView;
        audio = new Audio(activity);
        qrCapture =new QrCapture(activity);
        printer = PrinterHelper.getPrinterFactory(activity);
        weightFactory = WeightHelper.getWeightFactory(activity);
        imageFile = new ImageFile(activity);
        DownloadHelper.getInstance().init(activity);

        //连接ZQEB电子秤
        weightFactory.getWeightHandler(WeightPlatform.ZQEB).connect();
    }


    /**
     * 初始化需要隐私授权的插件
     */
    @JavascriptInterface
    public void initPrivacyPlugins(){
        // Passes the Application, not the activity, to App's plugin setup.
        App.initPluginsWithPrivacy(this.mActivity.getApplication());
    }

    /**
     * 语音播报数字
     * @param valueText
     */
    @JavascriptInterface
    public void speak(String valueText) {
        // speak, synthesize and speakNative share one Speech engine and differ only in SpeechType;
        // NUMBER is used here for reading out numeric text.
        audio.speech.speak(valueText, Speech.SpeechType.NUMBER);
    }

    @JavascriptInterface
    public void synthesize(String synthesizeText){
        //百度语音合成
        audio.speech.speak(synthesizeText, Speech.SpeechType.BAIDU);
    }

    @JavascriptInterface
    public void speakNative(String synthesizeText){
        // Uses the TTS speech type instead of the BAIDU one used by synthesize.
        audio.speech.speak(synthesizeText, Speech.SpeechType.TTS);
    }


    @JavascriptInterface
    public void wxLogin(boolean isBindWx){
        // The login result arrives in a callback, so loading the redirect is posted to the UI
        // thread.
        WxApiHelper.getInstance().login(isBindWx, (code, bindResult) -> mActivity.runOnUiThread(() -> {
            // The first appended parameter starts with "&", so the base URL must already carry a
            // query string; for example, code "abc" and bind result true append
            // "&code=abc&state=STATE_LOGIN&bind=true".
            String url = MainActivity.BASE_URL_WX_OAUTH_CALLBACK+"&code="+code+"&state=STATE_LOGIN&bind="+bindResult;
            mWebview.loadUrl(url);
        }));
    }

    /**
     * 扫描二维码
     * @param webPlatformCallbackName
     */
    @JavascriptInterface
    public void scanQrString(String webPlatformCallbackName){
        qrCapture.scan(new QrCapture.ScanCallback() {
            @Override
            public void onScanSuccess(String result) {
                // JSONObject.quote turns the result into a double-quoted JS string literal with
                // quotes and backslashes escaped, so the text ab"c arrives as the argument
                // "ab\"c".
                mWebview.loadUrl(String.format("javascript:%s(%s)", webPlatformCallbackName, JSONObject.quote(result)));
            }

            @Override
            public void onScanFail(String errorInfo) {
                // On failure the error text is dropped and the callback receives an empty string.
                mWebview.loadUrl(String.format("javascript:%s('%s')", webPlatformCallbackName, ""));
            }
        });
    }

    //check update
    @JavascriptInterface
    public void checkUpdate(){
        // A new Updater is created on every call, tied to the activity.
        new Updater(this.mActivity).checkUpdate(true);
    }

    /**
     * 手机振动
     */
    @JavascriptInterface
    public void mobileShake() {
        Haptics.getInstance().vibrate(20);
    }

    //wireless or net mode
    @JavascriptInterface
    public void wirelessPrinterSettings(){
        // Only starts a scan on the WIFI printer handler; nothing is returned to the page.
        this.printer.getPrinterHandler(PrinterPlatform.WIFI).scan();
    }

    //return the version of app
    @JavascriptInterface
    public String appVersion(){
        // Returns versionCode from AppMethods' info; appVersionName returns the version field of
        // the same info.
        return AppMethods.getInfo(this.mActivity.getApplication()).versionCode;
    }

    //释放（断开）已连接到的打印设备
    @JavascriptInterface
    public void bluetoothCutDown(){
        // destroy acts on the whole shared printer factory; any exception it throws is caught here
        // and not reported to the page.
        try {
            this.printer.destroy();
        }catch (Exception e){
        }
    }

    /**
     * 使用商米打印机打印
     */
    @JavascriptInterface
    public String print(String content){
        this.printer.getPrinterHandler(PrinterPlatform.SUNMI).print(content);
        // The fixed string "success" is returned as soon as print returns, whatever the print
        // outcome.
        return "success";
    }


    /**
     * 设置电子秤蓝牙
     */
    @JavascriptInterface
    public void setBluetoothBalance(){
        this.weightFactory.getWeightHandler(WeightPlatform.BLUETOOTH).scan();
    }

    /**
     * 读取电子秤蓝牙连接的 重量
     */
    @JavascriptInterface
    public void beginGetWeight(){
        // The weight is read on the calling bridge thread; only the callback into the page is
        // posted to the UI thread. Unlike the ZQEB variant, the page function name here is fixed,
        // so the page must define getWeightBack.
        String weight = this.weightFactory.getWeightHandler(WeightPlatform.BLUETOOTH).weight();
        mActivity.runOnUiThread(() -> {
            mWebview.loadUrl("javascript:getWeightBack('" + weight + "')");
        });
    }


    /**
     * 获取ZQEB电子秤 text format weight
     * @param webPlatformCallbackName webPlatformCallbackName
     */
    @JavascriptInterface
    public void beginZqebGetWeight(String webPlatformCallbackName){
        // Passes true, where the Bluetooth variant calls weight() with no argument; the resulting
        // text goes to the page's callback inside single quotes.
        String formatWeight = this.weightFactory.getWeightHandler(WeightPlatform.ZQEB).weight(true);
        mActivity.runOnUiThread(() -> {
            mWebview.loadUrl(String.format("javascript:%s('%s')",webPlatformCallbackName,formatWeight));
        });
    }

    /**
     * 设置ZQEB电子秤
     */
    @JavascriptInterface
    public void setZqebBalance(){
        this.weightFactory.getWeightHandler(WeightPlatform.ZQEB).scan();
    }

    /**
     * 进行蓝牙配对
     * @param printerName
     */
    @JavascriptInterface
    public void bluetoothPrinterSet(String printerName){
        //"HM_PRINTER" 使用 GP 蓝牙打印机，其余使用 PT 蓝牙打印机
        PrinterPlatform printerPlatform;
        // Exact, case-sensitive match: only "HM_PRINTER" selects GP, so null, "" or "hm_printer"
        // all fall through to PT.
        if ("HM_PRINTER".equals(printerName)) {
            printerPlatform = PrinterPlatform.GP_BLUETOOTH;
        } else {
            printerPlatform = PrinterPlatform.PT_BLUETOOTH;
        }
        // 蓝牙打印机
        this.printer.getPrinterHandler(printerPlatform).scan();
    }

    //bluetooth common print
    @JavascriptInterface
    public void bluetoothPrint(String content, String printerName){
        // Uses the same platform choice as bluetoothPrinterSet, so content goes to the handler
        // that was paired; any exception while choosing or printing shows a long toast asking the
        // user to reconnect.
        try{
            //"HM_PRINTER" 使用 GP 蓝牙打印机，其余使用 PT 蓝牙打印机
            PrinterPlatform printerPlatform;
            if ("HM_PRINTER".equals(printerName)) {
                printerPlatform = PrinterPlatform.GP_BLUETOOTH;
            } else {
                printerPlatform = PrinterPlatform.PT_BLUETOOTH;
            }
            // 蓝牙打印机
            this.printer.getPrinterHandler(printerPlatform).print(content);
        } catch (Exception e){
            Toast.makeText(mActivity, "蓝牙设备连接失败，请重新连接蓝牙设备", Toast.LENGTH_LONG).show();
        }
    }

    //share url to wx timeline
    @JavascriptInterface
    public void shareUrlToTimeline(String url, String title, String desc, String thumbImgUrl) {
        try {
            // The share runs on a newly started thread rather than the bridge thread. The catch
            // covers only creating and starting that thread; exceptions thrown inside run() occur
            // on the new thread and do not reach it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WxApiHelper.getInstance().shareUrlToTimeline(url,title, desc, thumbImgUrl);
                }
            }).start();
        } catch (Exception e) {
            T.showShort(mActivity, "分享URL至微信朋友圈失败:" + e.toString());
        }

    }

    /**
     * share Image to wx session
     * @param base64Image
     */
    @JavascriptInterface
    public void shareImageToSession(String base64Image) {
        try {
            // Runs on its own thread, as in shareUrlToTimeline.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WxApiHelper.getInstance().shareImageToSession(base64Image);
                }
            }).start();
        } catch (Exception e) {
            T.showShort(mActivity, "分享图片至微信会话失败:" + e.toString());
        }
    }

    /**
     * share Image to wx timeline
     * @param base64Image
     */
    @JavascriptInterface
    public void shareImageToTimeline(String base64Image) {
        try {
            // Runs on its own thread, as in shareUrlToTimeline.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WxApiHelper.getInstance().shareImageToTimeline(base64Image);
                }
            }).start();
        } catch (Exception e) {
            T.showShort(mActivity, "分享图片至微信朋友圈失败:" + e.toString());
        }
    }

    /**
     * 分享小程序
     * @param appletwxid //微信小程序用户名
     * @param webpageurl //小程序页面路径
     * @param appletname //分享小程序标题
     * @param imageUrl //分享小程序 图片
     * @param weburl //当前版本url域名
     */
    @JavascriptInterface
    public void shareToApplet(String appletwxid, String webpageurl, String appletname, String imageUrl, String weburl) {

        try {
            // All five values are passed to WxApiHelper unchanged, on a new thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WxApiHelper.getInstance().shareToApplet(appletwxid, webpageurl, appletname, imageUrl, weburl);
                }
            }).start();
        } catch (Exception e) {
            T.showShort(mActivity, "分享小程序失败:" + e.toString());
        }

    }

    //share url to wx session
    /**
     * @param url 网页url
     * @param title url标题
     * @param description url描述
     * @param thumbImg url缩略图
     */
    @JavascriptInterface
    public void shareUrlToSession(String url, String title, String description, String thumbImg) {
        try {
            // Runs on its own thread, as in shareUrlToTimeline.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WxApiHelper.getInstance().shareUrlToSession(url, title, description, thumbImg);
                }
            }).start();
        } catch (Exception e) {
            T.showShort(mActivity, "分享URL至微信会话失败:" + e.toString());
        }

    }

    /**
     * 拉起一个小程序
     * @param appletID //小程序原始ID
     * @param webpageurl 小程序页面路径
     * @param miniprogramType //小程序版本类型
     */
    @JavascriptInterface
    public void goToApplet(String appletID, String webpageurl, int miniprogramType) {
        try {
            // miniprogramType is handed through as the page sent it; no range check is done here.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WxApiHelper.getInstance().goToApplet(appletID, webpageurl, miniprogramType);
                }
            }).start();
        } catch (Exception e) {
            T.showShort(mActivity, "拉起小程序失败:" + e.toString());
        }
    }

    /**
     * 保存图片
     * @param imageURL
     * @param webPlatformCallbackName
     */
    @JavascriptInterface
    public void saveImage(String imageURL, String webPlatformCallbackName){
        // The listener reports the outcome to the page as a JSON object with a "status" key,
        // either "success" or "fail", passed to the named callback.
        imageFile.addImageToGallery(mActivity, imageURL, new ImageFile.OnAddImageListener() {
            @Override
            public void onSuccess() {
                JSONObject jobj = new JSONObject();
                try {
                    // put declares JSONException, hence the try; with a fixed non-null key and a
                    // string value it completes normally.
                    jobj.put("status","success");
                    Toast.makeText(mActivity, "图片保存成功", Toast.LENGTH_SHORT).show();
                    mActivity.runOnUiThread(() -> {
                        // The object text is inserted unquoted, as an object literal, giving for
                        // example javascript:cb({"status":"success"}).
                        mWebview.loadUrl(String.format("javascript:%s(%s)",webPlatformCallbackName, jobj.toString()));
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFail() {
                JSONObject jobj = new JSONObject();
                try {
                    jobj.put("status","fail");
                    Toast.makeText(mActivity, "图片保存失败", Toast.LENGTH_SHORT).show();
                    mActivity.runOnUiThread(() -> {
                        mWebview.loadUrl(String.format("javascript:%s(%s)",webPlatformCallbackName, jobj.toString()));
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * set screen brightness
     * "1" -> max ; else system default
     * @param ifFull String string number
     */
    @JavascriptInterface
    public void setWindowBrightness(String ifFull){
        // The brightness change is posted to the UI thread because bridge calls arrive on another
        // thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // "1" selects BRIGHTNESS_OVERRIDE_FULL (1.0f); any other value, including null,
                // selects BRIGHTNESS_OVERRIDE_NONE (-1), which returns brightness to the system
                // setting.
                if("1".equals(ifFull)){
                    BrightUtils.setWindowBrightness(mActivity, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
                }else{
                    BrightUtils.setWindowBrightness(mActivity, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
                }
            }
        });
    }

    /**
     * 下载并安装url指向的apk
     * @param url
     */
    @JavascriptInterface
    public void updateApkByUrl(String url){
        // An empty URL returns at once. Otherwise the last path segment becomes the file name:
        // "a/b/x.apk" splits into ["a", "b", "x.apk"], giving "x.apk".
        if("".equals(url)){
            return;
        }
        String[] urls = url.split("/");
        // split drops trailing empty strings, so "/" yields an empty array, and the length check
        // skips the download; "a/b/" yields ["a", "b"], naming the file "b".
        if(urls.length > 0){
            DownloadHelper.getInstance().downloadAndInstall(url, urls[urls.length -1]);
        }
    };

    /**
     * 刷新cookie
     */
    @JavascriptInterface
    public void updateCookie() {
        // CookieManager.flush exists from API 21 (LOLLIPOP) and writes in-memory cookies to
        // persistent storage; on older versions the call is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieManager.getInstance().flush();
        }
    }

    @JavascriptInterface
    public void startBaiDuAsr(String webPlatformCallbackName){
        // Recognized text is escaped with JSONObject.quote, as in scanQrString, and delivered to
        // the named callback on the UI thread.
        audio.asr.start(text -> {
            mActivity.runOnUiThread(() -> {
                mWebview.loadUrl(String.format(Locale.getDefault(), "javascript:%s(%s)", webPlatformCallbackName, JSONObject.quote(text)));
            });
        });
    }

    /**
     * 调用百度语音取消
     */
    @JavascriptInterface
    public void cancelBaiDuAsr() {
        // cancelBaiDuAsr and stopBaiDuAsr both act on the same recognizer that startBaiDuAsr
        // started.
        audio.asr.cancel();
    }

    /**
     * 调用百度语音完成
     */
    @JavascriptInterface
    public void stopBaiDuAsr() {
        audio.asr.stop();
    }

    /**
     * 获取app版本名
     * @return version name
     */
    @JavascriptInterface
    public String appVersionName(){
        return AppMethods.getInfo(mActivity.getApplication()).version;
    }

}
