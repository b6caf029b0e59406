package cc.dormerex.senguopfbill.global;

import android.app.Application;

import cc.dormerex.lib_print.PrinterHelper;
import cc.dormerex.lib_utils.download.DownloadHelper;
import cc.dormerex.senguopfbill.R;
import cc.dormerex.senguopfbill.util.RestartUncaughtExceptionHandler;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * Sets up the libraries before their first use; what needs privacy consent starts in
 * initPluginsWithPrivacy.
 */
public class App {

    public static void init(Application application) {
        Thread.setDefaultUncaughtExceptionHandler(new RestartUncaughtExceptionHandler(application));
        DownloadHelper.getInstance().init(application);
        PrinterHelper.init(application);
    }

    public static void initPluginsWithPrivacy(Application application) {
        CrashReport.initCrashReport(application, application.getString(R.string.bugly_app_id), false);
    }
}
