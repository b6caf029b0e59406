package cc.dormerex.lib_print;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_print.core.bluetooth.BluManager;
import cc.dormerex.lib_print.printer.PrinterFactory;

import com.clj.fastble.BleManager;

/**
 * Set up once at start with the application, which the printers and handlers use for toasts,
 * settings and Bluetooth.
 */
public class PrinterHelper {
    private static Application mApplication;

    public static void init(Application application) {
        mApplication = application;
        BluManager.getInstance().init(application);
        BleManager.getInstance().init(application);
    }

    public static Application getApplication() {
        return mApplication;
    }

    public static PrinterFactory getPrinterFactory(AppCompatActivity activity) {
        return new PrinterFactory(activity);
    }
}
