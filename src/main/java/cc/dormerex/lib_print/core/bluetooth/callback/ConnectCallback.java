/*
 * Receives BluManager.connect's outcome; a failure carries the requested MAC and cause.
 */
package cc.dormerex.lib_print.core.bluetooth.callback;

import cc.dormerex.lib_print.core.bluetooth.BluException;

public abstract class  ConnectCallback {
    public abstract void onConnectSuccess();
    public abstract void onConnectFail(String macAddress, BluException bluException);
}
