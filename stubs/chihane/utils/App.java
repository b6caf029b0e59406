// Stand-in for chihane.utils.App (not served by any registry): the app's own version code.
package chihane.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class App {
    /**
     * The installed version code, or -1 when the package can't be read.
     */
    public static int versionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
