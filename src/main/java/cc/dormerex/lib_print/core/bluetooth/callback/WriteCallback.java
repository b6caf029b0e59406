/*
 * Receives a write outcome: part index, total parts and bytes just written, or failure.
 */
package cc.dormerex.lib_print.core.bluetooth.callback;

import cc.dormerex.lib_print.core.bluetooth.BluException;

public abstract class WriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BluException exception);
}
