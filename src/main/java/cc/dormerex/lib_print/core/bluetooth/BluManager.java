/*
 * Process-wide front for the Bluetooth printer link. init stores the application context and
 * default adapter once, and connect and write delegate to the BluetoothPort singleton. write picks
 * a single write or SplitWriter chunks from the split flag and splitWriteNum. connect runs a
 * blocking socket connect and calls its callback before returning, and it always fails unless init
 * has supplied an enabled adapter.
 */
package cc.dormerex.lib_print.core.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import cc.dormerex.lib_print.core.bluetooth.callback.ConnectCallback;
import cc.dormerex.lib_print.core.bluetooth.callback.WriteCallback;

public class BluManager {
    public static final String TAG = "BlManager";
    /**
     * Only used to log a warning; larger unsplit buffers are still sent whole.
     */
    private static final long MAX_BUF_SIZE = 4096L;


    /**
     * Holder class: INSTANCE is created on first getInstance through class initialization.
     */
    public static class SINGLETON {
        private static final BluManager INSTANCE = new BluManager();
    }

    public static BluManager getInstance() {
        return SINGLETON.INSTANCE;
    }

    /**
     * 分包传入打印的时候的分包大小
     * 默认为100
     */
    private int splitWriteNum = 100;//分包大小

    private Context context;
    private BluetoothAdapter bluetoothAdapter;

    public void init(Application context) {
        // Only the first non-null context is kept; later calls are ignored.
        if (this.context == null && context != null) {
            this.context = context;
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    public Context getContext() {
        return context;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public BluManager setSplitWriteNum(int splitWriteNum) {
        // Zero or negative sizes are ignored and the previous size is kept.
        if (splitWriteNum > 0)
            this.splitWriteNum = splitWriteNum;
        return this;
    }

    public int getSplitWriteNum() {
        return splitWriteNum;
    }

    public void connect(String macAddress) {
        // Fire-and-forget: the connection result is discarded.
        connect(macAddress, new ConnectCallback() {
            @Override
            public void onConnectSuccess() {

            }

            @Override
            public void onConnectFail(String mac, BluException bluException) {

            }
        });
    }

    public void connect(String macAddress, ConnectCallback connectCallback) {
        if (!isBlueEnable()) {
            connectCallback.onConnectFail(macAddress, new BluException("不支持蓝牙或未开启蓝牙"));
            return;
        }

        // openPort returns true at once if it is already connected to this MAC. If it is connected
        // to another MAC, it closes that link and returns false, so this call fails and a second
        // connect is needed.
        if (BluetoothPort.getInstance().openPort(macAddress)) {
            connectCallback.onConnectSuccess();
        } else {
            connectCallback.onConnectFail(macAddress, new BluException("连接失败"));
        }
    }

    /**
     * 手动断连
     */
    public void disconnect() {
        BluetoothPort.getInstance().closePort();
    }

    /**
     * 写入数据，不带分包间隔
     */
    public void write(byte[] senBuf, boolean split, WriteCallback callback) {
        write(senBuf, split, 0, callback);
    }

    /**
     * 写入数据，split 为 true 且数据超过分包大小时分包写入
     */
    public void write(byte[] senBuf, boolean split, long splitTime, WriteCallback callback) {
        // A null callback throws, while null data is reported through the callback.
        if (callback == null) {
            throw new IllegalArgumentException("WriteCallback can not be Null");
        }
        if (senBuf == null) {
            callback.onWriteFailure(new BluException("data is Null"));
            return;
        }
        if (senBuf.length > MAX_BUF_SIZE & !split) {
            Log.w(TAG, "请分隔传入数据");
        }

        // Nothing is written unless the port is already connected; the callback then gets a failure.
        if (BluetoothPort.getInstance().getState() == BluetoothPort.STATE_CONNECTED) {
            // With the default size of 100, a 250-byte buffer with split set goes to SplitWriter.
            // A 100-byte buffer is not larger than 100, so it is written once and reported as part
            // 1 of 1.
            if (split && senBuf.length > (getSplitWriteNum())) {
                Log.i(TAG, "切分打印");
                new SplitWriter().splitWrite(BluetoothPort.getInstance().getOutputStream(), senBuf, splitTime, callback);
            } else if (BluetoothPort.getInstance().writeData(senBuf)) {
                // An empty array also lands here: writeData sends nothing, returns true, and
                // success is reported.
                callback.onWriteSuccess(1, 1, senBuf);
            } else {
                callback.onWriteFailure(new BluException("写入失败"));
            }
        } else {
            callback.onWriteFailure(new BluException("未连接"));
        }
    }

    public void read() {

    }

    /**
     * 是否开启了蓝牙
     */
    public boolean isBlueEnable() {
        // False before init, when the device has no adapter, or when Bluetooth is off.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public boolean checkConnected() {
        return BluetoothPort.getInstance().getState() == BluetoothPort.STATE_CONNECTED;
    }


}
