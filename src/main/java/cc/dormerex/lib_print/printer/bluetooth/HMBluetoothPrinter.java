/*
 * Keeps a single shared BLE link to a receipt printer through FastBle and sends Base64-encoded
 * print jobs over it. connect(String) builds the device from a MAC and clears the cached UUID
 * pair. The private connect then opens GATT and requests a 23-byte MTU, and it emits true only
 * once the MTU change succeeds. print reconnects to the saved MAC when the state is not connected,
 * then _print finds a matching service/characteristic pair, re-encodes the text and writes it in
 * chunks. A shared handler runnable disconnects after each job, and print cancels that runnable
 * first so back-to-back jobs reuse the link. The fields state, mBLEDevice and
 * cacheLinkedPrinterUUID are shared by all these paths.
 */
package cc.dormerex.lib_print.printer.bluetooth;

import Decoder.BASE64Decoder;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cc.dormerex.lib_print.PrinterHelper;
import cc.dormerex.lib_print.exception.PrinterException;
import cc.dormerex.lib_print.utils.SharedPreferencesUtils;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import io.reactivex.rxjava3.core.Observable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * 打印机蓝牙管理器
 */
public class HMBluetoothPrinter {
    public static final String TAG = "HMBluetoothPrinter";
    private static HMBluetoothPrinter INSTANCE;
    /**
     * Bound to the main looper so toastTips can show toasts from the worker threads where the BLE
     * callbacks and _print run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on the thread that first builds the singleton and bound to that thread's looper; it
     * only carries the delayed auto-disconnect runnable.
     */
    private final Handler handler = new Handler();
    /**
     * One shared Runnable instance, so that handler.removeCallbacks(runnable) in print cancels
     * exactly the disconnect that _print scheduled.
     */
    private final Runnable runnable = this::disconnect;
    protected Context context;
    /**
     * Device used by connect, print, _print and disconnect. It is set by connect(String), or
     * lazily from the saved MAC in print.
     */
    private BleDevice mBLEDevice;

    /**
     * 蓝牙打印机状态
     */
    public static final int STATE_NONE = 0; //未连接
    public static final int STATE_CONNECTING = 1; //连接中
    public static final int STATE_CONNECTED = 2; //已连接

    //当前打印机状态
    private int state = STATE_NONE;

    private static final PrinterUUID HPRT = new PrinterUUID("49535343-FE7D-4AE5-8FA9-9FAFD205E455", "49535343-8841-43F4-A8D4-ECBE34729BB3");
    private static final PrinterUUID PTRT = new PrinterUUID("E7810A71-73AE-499D-8C15-FAA9AEF0C3F2", "BEF8D6C9-9C21-4C9E-B632-BD58C1009F9F");
    private static final PrinterUUID PTRT2 = new PrinterUUID("0000FEE7-0000-1000-8000-00805f9b34fb", "BEF8D6C9-9C21-4C9E-B632-BD58C1009F9F");
    /**
     * _print tries these pairs in this order and keeps the first whose service UUID exists on the
     * connected GATT. PTRT and PTRT2 differ only in the service UUID.
     */
    private static final List<PrinterUUID> printerList = Arrays.asList(HPRT, PTRT, PTRT2);
    //已连接的打印机UUID
    private PrinterUUID cacheLinkedPrinterUUID = null;

    /**
     * Lazily creates the one instance, so every caller shares the same device, state and cached
     * UUID pair.
     */
    public static HMBluetoothPrinter getInstance() {
        if (INSTANCE == null) {
            synchronized (HMBluetoothPrinter.class) {
                if (INSTANCE == null) {
                    INSTANCE = new HMBluetoothPrinter();
                }
            }
        }
        return INSTANCE;
    }


    /**
     * ========获取打印机状态========
     */
    public int getState() {
        return state;
    }


    /**
     * ========连接Ble设备========
     */
    public Observable<Boolean> connect(String mac) {
        // An empty MAC emits false without touching mBLEDevice, state or the cached pair.
        if ("".equals(mac)) return Observable.just(false);
        Log.i(TAG, "连接设备" + mac);
        mBLEDevice = new BleDevice(BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(mac));
        // Cleared because the newly chosen device may expose a different service pair than the
        // previous one.
        cacheLinkedPrinterUUID = null;
        return connect(mBLEDevice);
    }

    private Observable<Boolean> connect(BleDevice bleDevice) {
        // Cold Observable: nothing connects until it is subscribed, and each subscription starts a
        // fresh attempt on a new thread.
        return Observable.create(subscriber -> {
            state = STATE_CONNECTING;
            new Thread(() -> {
                BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
                    @Override
                    public void onStartConnect() {

                    }

                    @Override
                    public void onConnectFail(BleDevice bleDevice, BleException exception) {
                        // Emitting false lets print's flatMap show the connect-printer tip instead
                        // of trying to write.
                        subscriber.onNext(false);
                        subscriber.onComplete();
                        state = STATE_NONE;
                    }

                    @Override
                    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        Log.i(TAG, "连接成功");
                        // The MAC is saved on success so a later print can reconnect after the
                        // auto-disconnect has dropped the state to STATE_NONE.
                        SharedPreferencesUtils.writeMac(bleDevice.getMac());
                        // Write chunks of 20 bytes match the 23-byte MTU requested next, minus the
                        // 3-byte ATT header that BLE reserves in each packet.
                        BleManager.getInstance().setSplitWriteNum(20);
                        // The connect result waits on this callback, so subscribers see true only
                        // after both the link and the MTU are set. An MTU failure reports false
                        // even though the GATT is open.
                        BleManager.getInstance().setMtu(bleDevice, 23, new BleMtuChangedCallback() {
                            @Override
                            public void onSetMTUFailure(BleException exception) {
                                Log.i(TAG, "设置MTU失败");
                                subscriber.onNext(false);
                                subscriber.onComplete();
                                state = STATE_NONE;
                            }

                            @Override
                            public void onMtuChanged(int mtu) {
                                Log.i(TAG, "设置MTU成功");
                                subscriber.onNext(true);
                                subscriber.onComplete();
                                state = STATE_CONNECTED;
                            }
                        });

                    }

                    @Override
                    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                        // This also fires after the scheduled disconnect, so the next print sees a
                        // state other than connected and reconnects.
                        state = STATE_NONE;
                    }
                });
            }).start();
        });
    }

    /**
     * ========断开蓝牙连接========
     */
    public void disconnect() {
        // The state is reset before the check, so it becomes STATE_NONE even when the device is
        // already disconnected.
        state = STATE_NONE;
        if (BleManager.getInstance().isConnected(mBLEDevice)) {
            BleManager.getInstance().disconnect(mBLEDevice);
        }
    }

    /**
     * ========打印========
     */
    public Observable<Boolean> print(String data) {
        // TextUtils.isEmpty treats both null and "" as empty, so neither one starts a connection.
        if (TextUtils.isEmpty(data)) { // 打印内容为空
            toastTips(new PrinterException("打印内容为空"));
            return Observable.just(false);
        }
        // Cancels a disconnect still pending from the previous job. A second print within 2 s
        // therefore keeps the open link.
        handler.removeCallbacks(runnable);
        if (state != STATE_CONNECTED) {
            // With no saved MAC there is nothing to reconnect to, so the result is false with a
            // tip.
            if ("".equals(SharedPreferencesUtils.getMac())) {
                toastTips(new PrinterException("请连接蓝牙打印机"));
                return Observable.just(false);
            }
            // An existing mBLEDevice is reused. Only when none exists yet is the device built from
            // the saved MAC.
            if (mBLEDevice == null) {
                mBLEDevice = new BleDevice(BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(SharedPreferencesUtils.getMac()));
            }
            // flatMap starts _print only after connect emits true. A failed connect becomes false
            // with a tip and no write.
            return connect(mBLEDevice).flatMap(aBoolean -> {
                if (aBoolean) {
                    return _print(data);
                } else {
                    toastTips(new PrinterException("请连接蓝牙打印机"));
                    return Observable.just(false);
                }
            });
        } else {
            return _print(data);
        }
    }


    private Observable<Boolean> _print(String data) {
        // Runs on its own thread per subscription, so the GATT lookup, encoding and write setup
        // never run on the subscribing thread.
        return Observable.create(subscriber -> new Thread(() -> {
            BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(mBLEDevice);
            // The matched UUID pair is looked up once per device chosen by connect(String) and reused
            // by later prints. A null GATT ends in the connect-printer tip.
            if (cacheLinkedPrinterUUID == null) {
                for (PrinterUUID printerUUID : printerList) {
                    if (gatt != null && gatt.getService(UUID.fromString(printerUUID.serviceUUID)) != null) {
                        cacheLinkedPrinterUUID = printerUUID;
                        break;
                    }
                }
            }

            if (cacheLinkedPrinterUUID == null || gatt == null) {
                //未匹配到打印机UUID，提示连接蓝牙打印机
                toastTips(new PrinterException("请连接蓝牙打印机"));
                subscriber.onNext(false);
                subscriber.onComplete();
                return;
            }

            // The first two letters of the device name pick the encoding; a device without a name
            // of two letters gets GB18030.
            String name = gatt.getDevice().getName();
            // For example, a device named "CB-01" passes "CB", so stringToByte encodes as UTF-8.
            // Any other two-letter prefix gets GB18030.
            byte[] buffer = stringToByte(name == null || name.length() < 2 ? "" : name.substring(0, 2), data);

            // A null buffer means Base64 decoding or re-encoding threw; stringToByte has already
            // shown a toast.
            if (buffer == null) {
                subscriber.onNext(false);
                subscriber.onComplete();
                return;
            }
            // The two true flags and the 20 ask FastBle to split the buffer into packets of the
            // split-write size set on connect, sending each one after the last succeeds with a 20
            // ms gap.
            BleManager.getInstance().write(mBLEDevice, cacheLinkedPrinterUUID.serviceUUID, cacheLinkedPrinterUUID.characteristicUUID, buffer, true, true, 20, new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    // FastBle calls this once per packet. For a 45-byte buffer split 20/20/5,
                    // current runs 1, 2, 3 of total 3, and only the third call completes the
                    // Observable.
                    if (current == total) {
                        // The link drops 2 s after the last packet unless another print removes
                        // this runnable first.
                        handler.postDelayed(runnable, 2000);
                        subscriber.onNext(true);
                        subscriber.onComplete();
                    }
                }

                @Override
                public void onWriteFailure(BleException exception) {
                    toastTips(new PrinterException("打印失败：" + exception.getDescription()));
                    // After a failed write the disconnect is posted with no delay, so the next
                    // print reconnects from scratch.
                    handler.postDelayed(runnable, 0);
                    subscriber.onNext(false);
                    subscriber.onComplete();
                }
            });
        }).start());
    }


    private void toastTips(PrinterException e) {
        // With no application registered in PrinterHelper, the tip is dropped silently.
        if (PrinterHelper.getApplication() == null) return;
        mainHandler.post(() -> Toast.makeText(PrinterHelper.getApplication(), e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    // 字符串转byte[]
    private byte[] stringToByte(String type, String data) {
        // Stays null when decoding or encoding throws, which tells _print to report false.
        byte[] bytes = null;
        try {
            // java.util.Base64 is only available from API 26 (Build.VERSION_CODES.O); older
            // devices use the Decoder.BASE64Decoder library.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Base64.Decoder decoder = Base64.getDecoder();
                // The decoded bytes are read as UTF-8 text and then re-encoded, so the printer
                // gets the text in the charset chosen by type.
                String str = new String(decoder.decode(data), StandardCharsets.UTF_8);
                // The match is exact and case-sensitive. "cb", "" and every other value fall
                // through to GB18030.
                if (type.equals("CB")) {
                    bytes = str.getBytes(StandardCharsets.UTF_8);
                } else {
                    bytes = str.getBytes("GB18030");
                }
            } else {
                String str = new String(new BASE64Decoder().decodeBuffer(data), StandardCharsets.UTF_8);
                if (type.equals("CB")) {
                    bytes = str.getBytes(StandardCharsets.UTF_8);
                } else {
                    bytes = str.getBytes("GB18030");
                }
            }
        } catch (Exception e) {
            toastTips(new PrinterException("打印失败：" + e.getMessage()));
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Pairs a GATT service UUID with the characteristic that _print writes to.
     */
    private static class PrinterUUID {
        public String serviceUUID;
        public String characteristicUUID;

        public PrinterUUID(String serviceUUID, String characteristicUUID) {
            this.serviceUUID = serviceUUID;
            this.characteristicUUID = characteristicUUID;
        }
    }
}
