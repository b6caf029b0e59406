package webview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import com.tencent.smtt.sdk.QbSdk;

/**
 * What the device offers for choosing the web kernel.
 */
public class EnvUtils {

    /**
     * The system WebView's major version, e.g. 120 for "120.0.6099.43"; 0 when unknown.
     */
    public static int getVersionCode(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return 0;
        }
        PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
        if (webViewPackage == null || webViewPackage.versionName == null) {
            return 0;
        }
        try {
            return Integer.parseInt(webViewPackage.versionName.split("\\.")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * X5's core is ARM native code that Android's runtime loads: on other CPUs, or outside Android's
     * runtime (a JVM host), it can't run.
     */
    public static boolean isX5Unsupported() {
        boolean arm = false;
        for (String abi : Build.SUPPORTED_ABIS) {
            arm |= abi.startsWith("arm");
        }
        return !arm || !"Dalvik".equals(System.getProperty("java.vm.name"));
    }

    /**
     * True once the system WebView has been forced in this process.
     */
    public static boolean isX5Disabled() {
        return QbSdk.getIsSysWebViewForcedByOuter();
    }
}
