/*
 * Lazily creates and caches one handler per PrinterPlatform. All handlers share the same
 * permission and launcher helpers built from one activity. getPrinterHandler returns the cached
 * handler or builds it on first request. destroy disconnects each handler created so far but keeps
 * them cached, so later requests reuse the same objects.
 */
package cc.dormerex.lib_print.printer;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_print.model.PrinterPlatform;
import cc.dormerex.lib_print.printer.bluetooth.HMBluetoothHandler;
import cc.dormerex.lib_print.printer.bluetooth.PTBluetoothHandler;
import cc.dormerex.lib_print.printer.sunmi.SunmiHandler;
import cc.dormerex.lib_print.printer.wifi.WifiHandler;
import cc.dormerex.lib_utils.launch.LauncherUtils;
import cc.dormerex.lib_utils.permisson.PermissonUtils;

import java.util.HashMap;
import java.util.Map;

public class PrinterFactory {

    private final PermissonUtils permissonUtils;
    private final LauncherUtils launcherUtils;
    private final Map<PrinterPlatform, PrinterHandler> mMapPrinterHandler;

    public PrinterFactory(AppCompatActivity activity) {
        mMapPrinterHandler = new HashMap<>();
        permissonUtils = new PermissonUtils(activity);
        launcherUtils = new LauncherUtils(activity);
    }

    /**
     * A null type makes the switch throw NullPointerException. The plugin passes only valid
     * constants.
     */
    public PrinterHandler getPrinterHandler(PrinterPlatform type) {
        PrinterHandler printer = mMapPrinterHandler.get(type);
        if (printer == null) {
            // Every current constant has a case, so the lookup below is non-null. A new constant
            // without a case would return null.
            switch (type) {
                case GP_BLUETOOTH:
                    mMapPrinterHandler.put(PrinterPlatform.GP_BLUETOOTH, new HMBluetoothHandler(permissonUtils, launcherUtils));
                    break;
                case PT_BLUETOOTH:
                    mMapPrinterHandler.put(PrinterPlatform.PT_BLUETOOTH, new PTBluetoothHandler(permissonUtils, launcherUtils));
                    break;
                case SUNMI:
                    mMapPrinterHandler.put(PrinterPlatform.SUNMI, new SunmiHandler(permissonUtils, launcherUtils));
                    break;
                case WIFI:
                    mMapPrinterHandler.put(PrinterPlatform.WIFI, new WifiHandler(permissonUtils, launcherUtils));
                    break;
            }
            printer = mMapPrinterHandler.get(type);
        }
        return printer;
    }

    public void destroy() {
        for (Map.Entry<PrinterPlatform, PrinterHandler> entry : mMapPrinterHandler.entrySet()) {
            // Only handlers already requested exist in the map, so unused platforms are never
            // touched.
            entry.getValue().disconnect();
        }
    }
}
