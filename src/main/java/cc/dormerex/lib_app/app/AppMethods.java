/*
 * Reads the running application's label, package name, version name and version code from the
 * package manager and returns them in a plain data holder. Any exception during the lookup returns
 * an empty holder with every field null, which callers can test for.
 */
package cc.dormerex.lib_app.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

public class AppMethods {

    /**
     * 获取app版本信息
     */
    public static AppInfoData getInfo(Application context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // When the label has no string resource (labelRes is 0), the non-localized label is
            // used instead; if that is also null, the exception falls through to the empty result.
            String name = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);

            String versionCode = Integer.toString(pi.versionCode);
            // From API 28 (P) the long version code replaces the int one, so the full value is
            // reported rather than only the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = Long.toString(pi.getLongVersionCode());
            }

            return new AppInfoData(name, pi.packageName, pi.versionName, versionCode);
        } catch (Exception ex) {
            // All fields stay null here, so a null versionCode marks failure.
            return new AppInfoData();
        }
    }

    /**
     * APP 应用信息
     */
    public static class AppInfoData {
        public String name;
        public String packName;
        public String version;
        public String versionCode;

        public AppInfoData() {
        }

        public AppInfoData(String name, String packName, String version, String versionCode) {
            this.name = name;
            this.packName = packName;
            this.version = version;
            this.versionCode = versionCode;
        }
    }

}
