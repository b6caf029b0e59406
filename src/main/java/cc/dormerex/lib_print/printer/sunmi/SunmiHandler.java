/*
 * Prints through BluManager. It connects to a fixed address, encodes the content with
 * Utils.dataToByte and writes the bytes in packets. It reports one success or one failure to the
 * PrinterPrintCallback. The whole job runs on a new thread, and the callbacks are not posted back
 * to the UI thread here.
 */
package cc.dormerex.lib_print.printer.sunmi;

import cc.dormerex.lib_print.callback.PrinterPrintCallback;
import cc.dormerex.lib_print.core.bluetooth.BluException;
import cc.dormerex.lib_print.core.bluetooth.BluManager;
import cc.dormerex.lib_print.core.bluetooth.callback.ConnectCallback;
import cc.dormerex.lib_print.core.bluetooth.callback.WriteCallback;
import cc.dormerex.lib_print.printer.PrinterHandler;
import cc.dormerex.lib_print.printer.bluetooth.Utils;
import cc.dormerex.lib_utils.launch.LauncherUtils;
import cc.dormerex.lib_utils.permisson.PermissonUtils;

/**
 * The terminal's built-in printer, which the terminal exposes as the paired Bluetooth device
 * "InnerPrinter". The content is Base64 of UTF-8 text, printed as GB18030.
 */
public class SunmiHandler extends PrinterHandler {
    /**
     * The fixed address connect always uses. It never comes from the saved printer settings, so
     * scanning plays no part for this printer.
     */
    private static final String INNER_PRINTER_MAC = "00:11:22:33:44:55";

    public SunmiHandler(PermissonUtils permissonUtils, LauncherUtils launcherUtils) {
        super(permissonUtils, launcherUtils);
    }

    @Override
    public void disconnect() {
        // Ends the BluManager connection that print opened.
        BluManager.getInstance().disconnect();
    }

    @Override
    public void print(String content, PrinterPrintCallback callback) {
        // Connecting blocks, so the job runs on its own thread.
        new Thread(() -> BluManager.getInstance().connect(INNER_PRINTER_MAC, new ConnectCallback() {
            @Override
            public void onConnectSuccess() {
                byte[] data;
                try {
                    // If encoding fails, nothing is written and the failure is reported with the
                    // print-failed prefix.
                    data = Utils.dataToByte(content, "", true);
                } catch (Exception e) {
                    callback.onPrintFail("打印失败：" + e.getMessage());
                    return;
                }
                BluManager.getInstance().write(data, true, new WriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // onWriteSuccess comes once per written packet, counting from 1. Only the
                        // last one, where current equals total (3 of 3, say), reports success, so
                        // the caller hears once.
                        if (current == total) {
                            callback.onPrintSuccess();
                        }
                    }

                    @Override
                    public void onWriteFailure(BluException exception) {
                        callback.onPrintFail("打印失败：" + exception.getMessage());
                    }
                });
            }

            @Override
            public void onConnectFail(String macAddress, BluException bluException) {
                // A connect failure passes BluException's message as it is, without the
                // print-failed prefix that write failures get.
                callback.onPrintFail(bluException.getMessage());
            }
        })).start();
    }
}
