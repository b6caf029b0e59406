package cc.dormerex.lib_app.bright;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class BrightUtils {

    /**
     * Sets the window's screen brightness, 0 to 1; a negative value (-1) gives the system's
     * brightness back. Runs on the UI thread.
     */
    public static void setWindowBrightness(Activity activity, float brightness) {
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.screenBrightness = brightness;
            window.setAttributes(params);
        });
    }
}
