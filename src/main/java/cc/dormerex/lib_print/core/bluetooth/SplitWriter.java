package cc.dormerex.lib_print.core.bluetooth;

import cc.dormerex.lib_print.core.bluetooth.callback.WriteCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes data in packets of BluManager's split size, splitTime ms apart. Each packet is reported
 * as (current, total, packet), current counting from 1; a failed write closes the port and ends
 * the job.
 */
public class SplitWriter {

    public void splitWrite(OutputStream outputStream, byte[] data, long splitTime, WriteCallback callback) {
        int size = BluManager.getInstance().getSplitWriteNum();
        int total = (data.length + size - 1) / size;
        try {
            for (int i = 0; i < total; i++) {
                if (i > 0) {
                    Thread.sleep(splitTime);
                }
                byte[] packet = Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size));
                outputStream.write(packet);
                outputStream.flush();
                callback.onWriteSuccess(i + 1, total, packet);
            }
        } catch (IOException | InterruptedException e) {
            BluetoothPort.getInstance().closePort();
            callback.onWriteFailure(new BluException(e.getMessage()));
        }
    }
}
