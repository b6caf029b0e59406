/*
 * Owns the single RFCOMM socket and its streams for one remote device, tracking its state and the
 * connected MAC. openPort connects synchronously, writeData and readData use the streams, and
 * closePort releases them all. SplitWriter writes straight to the output stream obtained here.
 * Only STATE_NONE and STATE_CONNECTED are ever assigned in this class.
 */
package cc.dormerex.lib_print.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPort {

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static BluetoothPort getInstance() {
        return SINGLE.INSTANCE;
    }

    private static class SINGLE {
        private static BluetoothPort INSTANCE = new BluetoothPort();
    }

    private String macAddress;
    private static final String TAG = "BluetoothPort";
    private final static UUID SERIAL_PORT_SERVICE_CLASS_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket mSocket;


    private int state = STATE_NONE;
    protected OutputStream outputStream;
    protected InputStream inputStream;
    private BluetoothDevice device;

    public boolean openPort(String address) {
        BluetoothAdapter bluetoothAdapter = BluManager.getInstance().getBluetoothAdapter();

        if (bluetoothAdapter != null) {
            // Discovery is cancelled before any connect attempt, even when the adapter then turns
            // out to be disabled.
            bluetoothAdapter.cancelDiscovery();
        }

        if (bluetoothAdapter == null) {
            this.state = STATE_NONE;
            Log.e(TAG, "Bluetooth is not support");
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                this.state = STATE_NONE;
                Log.e(TAG, "Bluetooth is not open");
            } else {
                // A live link to the same address is reused. A different address closes it and
                // returns false without attempting the new device.
                if (state == STATE_CONNECTED) {
                    if (macAddress.equals(address)) {
                        return true;
                    } else {
                        closePort();
                        return false;
                    }
                }

                try {
                    // A malformed address skips connecting and falls through to clear the MAC and
                    // return false.
                    if (BluetoothAdapter.checkBluetoothAddress(address)) {
                        device = bluetoothAdapter.getRemoteDevice(address);

                        // 获取串口通信接口
                        mSocket = device
                                .createInsecureRfcommSocketToServiceRecord(
                                        SERIAL_PORT_SERVICE_CLASS_UUID);
                        // 开始连接
                        mSocket.connect();
                        // The streams are taken only after connect succeeds.
                        inputStream = mSocket.getInputStream();
                        outputStream = mSocket.getOutputStream();
                        // State and MAC are set last, so any earlier exception leaves the port not
                        // connected.
                        state = STATE_CONNECTED;
                        macAddress = address;
                        return true;
                    } else {
                        state = STATE_NONE;
                        Log.e(TAG, "Bluetooth address is invalid：" + address);
                    }
                } catch (Exception e) {
                    // Any failure, including a refused connection, is reported to the crash
                    // reporter, and partial resources are released.
                    CrashReport.postCatchedException(e);
                    closePort();
                    state = STATE_NONE;
                    e.printStackTrace();
                }
            }
        }

        // Every failure path ends here, clearing the remembered MAC.
        macAddress = "";
        return false;
    }


    public boolean writeData(byte[] sendData) {
        // Null or empty data is ignored. A write error closes the port and returns false.
        if (mSocket != null && outputStream != null && sendData != null && sendData.length > 0) {
            try {
                outputStream.write(sendData, 0, sendData.length);
                outputStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "Exception occured while sending data immediately: ", e);
                closePort();
                return false;
            }
        }
        // Also returns true when nothing was written because the socket, stream or data was
        // missing.
        return true;
    }

    /**
     * Returns the byte count read, 0 when nothing is available, or -1 when no stream is open.
     */
    public int readData(byte[] buffer) throws IOException {
        if (inputStream == null) {
            return -1;
        } else if (inputStream.available() > 0) {
            // Reads only when available() is positive, so this read returns what is already
            // buffered.
            return inputStream.read(buffer);
        } else {
            return (inputStream.available() == -1) ? -1 : 0;
        }
    }

    public boolean closePort() {
        try {
            closeConn();
            // State is reset only if closing succeeds; after an IOException, state stays as it was
            // and false is returned.
            this.state = STATE_NONE;
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Close port error! ", e);
            CrashReport.postCatchedException(e);
            return false;
        }
    }

    /**
     * Closes input, then output, then socket. An exception at any step skips the remaining closes
     * and leaves those fields set.
     */
    private void closeConn() throws IOException {
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
        if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }

        macAddress = "";
    }


    public int getState() {
        return state;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}
