/*
 * Drives a Bluetooth printer through the project's BluManager, using a MAC string and callbacks
 * instead of a BLE device object. connect(String) saves the MAC on success and sets the shared
 * state field. print reconnects to that saved MAC whenever the state is not connected, then _print
 * decodes the Base64 job into GB18030 bytes and writes it. Writes over MAX_BUF_SIZE bytes are
 * split, and the gap between packets is derived from the length. A runnable disconnects 3 s after
 * a finished job, or immediately after a failure, and print cancels it before each new job.
 */
package cc.dormerex.lib_print.printer.bluetooth;

import Decoder.BASE64Decoder;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cc.dormerex.lib_print.PrinterHelper;
import cc.dormerex.lib_print.core.bluetooth.BluException;
import cc.dormerex.lib_print.core.bluetooth.BluManager;
import cc.dormerex.lib_print.core.bluetooth.callback.ConnectCallback;
import cc.dormerex.lib_print.core.bluetooth.callback.WriteCallback;
import cc.dormerex.lib_print.exception.PrinterException;
import cc.dormerex.lib_print.utils.SharedPreferencesUtils;

import com.tencent.bugly.crashreport.CrashReport;

import io.reactivex.rxjava3.core.Observable;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PTBlueToothPrinter {
    public static final String TAG = "PTBlueToothPrinter";
    private static PTBlueToothPrinter INSTANCE;
    /**
     * Used in bytes both as the split threshold and as the divisor when computing the packet
     * interval.
     */
    private static final long MAX_BUF_SIZE = 4096L;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bound to the looper of the thread that first creates the singleton; it only carries the
     * delayed disconnect.
     */
    private final Handler handler = new Handler();
    /**
     * 蓝牙打印机状态
     */
    public static final int STATE_NONE = 0; //未连接
    public static final int STATE_CONNECTING = 1; //连接中
    public static final int STATE_CONNECTED = 2; //已连接

    //当前打印机状态
    private int state = STATE_NONE;

    /**
     * One shared instance, so removeCallbacks in print cancels exactly the pending disconnect.
     */
    private final Runnable runnable = this::disconnect;

    public static PTBlueToothPrinter getInstance() {
        if (INSTANCE == null) {
            synchronized (PTBlueToothPrinter.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PTBlueToothPrinter();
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
        // The empty-MAC check runs at subscribe time: it emits false and leaves state unchanged.
        return Observable.create(subscriber -> {
            if ("".equals(mac)) {
                subscriber.onNext(false);
                subscriber.onComplete();
                return;
            }
            state = STATE_CONNECTING;
            new Thread(() -> {
                try {
                    // Exceptions thrown synchronously by BluManager.connect are caught below.
                    // Failures reported later arrive through onConnectFail.
                    BluManager.getInstance().connect(mac, new ConnectCallback() {
                        @Override
                        public void onConnectFail(String macString, BluException exception) {
                            subscriber.onNext(false);
                            subscriber.onComplete();
                            state = STATE_NONE;
                        }

                        @Override
                        public void onConnectSuccess() {
                            Log.i(TAG, "连接成功");
                            // Saved only on success, so print's reconnect always reads a MAC that
                            // has connected at least once.
                            SharedPreferencesUtils.writePtMac(mac);
                            subscriber.onNext(true);
                            subscriber.onComplete();
                            state = STATE_CONNECTED;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    state = STATE_NONE;
                    subscriber.onNext(false);
                    subscriber.onComplete();
                    // The caught exception is also sent to the crash reporter, since the caller
                    // only sees false.
                    CrashReport.postCatchedException(e);
                }
            }).start();
        });
    }


    /**
     * ========断开Ble连接========
     */
    public void disconnect() {
        // BluManager holds a single connection, so no MAC is needed to disconnect.
        BluManager.getInstance().disconnect();
        state = STATE_NONE;
    }

    /**
     * ========打印========
     */
    public Observable<Boolean> print(String data) {
        if (TextUtils.isEmpty(data)) { // 打印内容为空
            toastTips(new PrinterException("打印内容为空"));
            return Observable.just(false);
        }
        // Cancels a pending auto-disconnect, so jobs sent within 3 s of each other share one
        // connection.
        handler.removeCallbacks(runnable);
        if (STATE_CONNECTED != getState()) {
            if ("".equals(SharedPreferencesUtils.getPtMac())) {
                toastTips(new PrinterException("请连接蓝牙打印机"));
                return Observable.just(false);
            }
            // Reconnects to the saved MAC and runs _print only if connect emits true; otherwise
            // the result is a tip and false.
            return connect(SharedPreferencesUtils.getPtMac()).flatMap(aBoolean -> {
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
        return Observable.create(subscriber -> new Thread(() -> {
            // Null means Base64 decoding or GB18030 encoding failed, and a toast was already
            // shown.
            byte[] buffer = dataToByte(data);
            if (buffer == null) {
                subscriber.onNext(false);
                subscriber.onComplete();
                return;
            }
            Log.i(TAG, "开始打印");
            // The split flag and packet interval both come from the encoded buffer length, not
            // from the length of the Base64 input.
            BluManager.getInstance().write(buffer, isSplitPackage(buffer), getIntervalBetweenTwoPackage(buffer), new WriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    // Only the final packet completes the Observable. The connection then closes 3
                    // s later unless another print intervenes.
                    if (current == total) {
                        handler.postDelayed(runnable, 3000);
                        subscriber.onNext(true);
                        subscriber.onComplete();
                    }
                }

                @Override
                public void onWriteFailure(BluException exception) {
                    toastTips(new PrinterException("打印失败：" + exception.getMessage()));
                    handler.postDelayed(runnable, 0);
                    subscriber.onNext(false);
                    subscriber.onComplete();
                }
            });
        }).start());
    }

    /**
     * 判断是否需要分包发送
     *
     * @param buffer 发送的byte[]
     * @return 是否需要分包发送
     */
    private boolean isSplitPackage(byte[] buffer) {
        // A 4096-byte buffer goes in one write; a 4097-byte buffer is split.
        return buffer.length > MAX_BUF_SIZE;
    }

    /**
     * 根据buffer的长度获取两包之间的时间间隔
     *
     * @param buffer 发送的byte[]
     * @return 返回值代表两包之间的时间间隔(ms)
     */
    private int getIntervalBetweenTwoPackage(byte[] buffer) {
        // Long division, truncated and clamped to 20–50 ms. For example, 2000 bytes gives
        // 60000/4096 = 14, raised to 20; 5000 gives 36; 10000 gives 73, capped at 50.
        int intervalTime = (int) (buffer.length * 30 / MAX_BUF_SIZE);
        return Math.min(Math.max(intervalTime, 20), 50);
    }


    private byte[] dataToByte(String data) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Base64.Decoder decoder = Base64.getDecoder();
                String str = new String(decoder.decode(data), StandardCharsets.UTF_8);
                // Unlike the HM printer, the charset is always GB18030, whatever the device name.
                return str.getBytes("GB18030");
            } else {
                String str = new String(new BASE64Decoder().decodeBuffer(data), StandardCharsets.UTF_8);
                return str.getBytes("GB18030");
            }
        } catch (Exception e) {
            e.printStackTrace();
            toastTips(new PrinterException("打印失败：" + e.getMessage()));
            return null;
        }
    }

    private void toastTips(PrinterException e) {
        if (PrinterHelper.getApplication() == null) return;
        mainHandler.post(() -> Toast.makeText(PrinterHelper.getApplication(), e.getMessage(), Toast.LENGTH_SHORT).show());
    }
}
