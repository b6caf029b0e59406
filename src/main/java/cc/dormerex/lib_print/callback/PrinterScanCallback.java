/*
 * Callback for a printer scan: either a found device's name and address, or a failure message.
 */
package cc.dormerex.lib_print.callback;

public interface PrinterScanCallback {
    void onScanSuccess(String name, String address);

    void onScanFail(String message);
}
