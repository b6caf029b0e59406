/*
 * Sets up app-wide helpers from the Application in two stages. init installs
 * RestartUncaughtExceptionHandler as the default handler for uncaught exceptions, then initialises
 * the download, haptics, scale, speech and printer helpers, building the Baidu speech config from
 * string resources. initPluginsWithPrivacy registers the WeChat app id and starts Bugly crash
 * reporting.
 */
package cc.dormerex.senguopfbill.global;

import android.app.Application;

import cc.dormerex.lib_app.haptics.Haptics;
import cc.dormerex.lib_audio.Audio;
import cc.dormerex.lib_print.PrinterHelper;
import cc.dormerex.lib_utils.download.DownloadHelper;
import cc.dormerex.lib_wechat.WxApiHelper;
import cc.dormerex.lib_weight.WeightHelper;
import cc.dormerex.senguopfbill.R;
import cc.dormerex.senguopfbill.util.RestartUncaughtExceptionHandler;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * Sets up the libraries before their first use; what needs privacy consent starts in
 * initPluginsWithPrivacy.
 */
public class App {

    public static void init(Application application) {
        // Installed first so that an uncaught failure in any of the setup calls below already
        // reaches it.
        Thread.setDefaultUncaughtExceptionHandler(new RestartUncaughtExceptionHandler(application));
        DownloadHelper.getInstance().init(application);
        Haptics.getInstance().init(application);
        // Must run before SharedPreferencesUtils reads or writes the saved scale MAC, which goes
        // through this application.
        WeightHelper.init(application);
        Audio.SpeechBaiduConfig speechBaidu = new Audio.SpeechBaiduConfig();
        speechBaidu.id = application.getString(R.string.baidu_speech_app_id);
        speechBaidu.key = application.getString(R.string.baidu_speech_api_key);
        speechBaidu.secret = application.getString(R.string.baidu_speech_secret_key);
        // The Baidu id, key and secret must be set before this call, because it builds the config
        // from them.
        Audio.init(application, new Audio.AudioConfig(new Audio.AudioConfig.Builder().setSpeechBaidu(speechBaidu).build()));
        PrinterHelper.init(application);
    }

    public static void initPluginsWithPrivacy(Application application) {
        WxApiHelper.getInstance().register(application, application.getString(R.string.wechat_app_id));
        // The false argument is Bugly's debug flag.
        CrashReport.initCrashReport(application, application.getString(R.string.bugly_app_id), false);
    }
}
