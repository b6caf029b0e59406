/*
 * Keeps one Vibrator for the app and fires a single one-shot vibration of the given length. It
 * uses VibrationEffect at default amplitude from Android 8 on and the older millisecond call below
 * that.
 */
package cc.dormerex.lib_app.haptics;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Short vibrations. init must run first (App.init).
 */
public class Haptics {
    private static final Haptics INSTANCE = new Haptics();
    private Vibrator vibrator;

    public static Haptics getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrate(long milliseconds) {
        // Before init has stored a vibrator, vibrate does nothing.
        if (vibrator == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }
}
