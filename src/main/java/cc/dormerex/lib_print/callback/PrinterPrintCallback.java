package cc.dormerex.lib_print.callback;

/**
 * Receives the outcome of one print job: success, or a message when it fails.
 */
public interface PrinterPrintCallback {
    void onPrintSuccess();

    void onPrintFail(String msg);
}
