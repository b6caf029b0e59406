/*
 * Adapts HMBluetoothPrinter to the PrinterHandler contract. scan opens BluetoothScannerActivity
 * tagged for this printer family, connect reconnects to the MAC address stored in
 * SharedPreferencesUtils, and print forwards text and maps the result onto a PrinterPrintCallback.
 * scan and connect both run checkPermission first. It requires GPS location to be on, then the
 * Bluetooth and location permissions, and it caches a grant in isGranted for later calls on this
 * instance.
 */
package cc.dormerex.lib_print.printer.bluetooth;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import cc.dormerex.lib_print.PrinterHelper;
import cc.dormerex.lib_print.callback.PrinterPrintCallback;
import cc.dormerex.lib_print.printer.PrinterHandler;
import cc.dormerex.lib_print.utils.SharedPreferencesUtils;
import cc.dormerex.lib_utils.launch.LauncherUtils;
import cc.dormerex.lib_utils.permisson.PermissonUtils;

import io.reactivex.rxjava3.core.Observable;

public class HMBluetoothHandler extends PrinterHandler {
    private final HMBluetoothPrinter mPrinter;
    /**
     * Set once the permission request succeeds; later checks skip the request but still require
     * location services.
     */
    private boolean isGranted = false;

    public HMBluetoothHandler(PermissonUtils permissonUtils, LauncherUtils launcherUtils) {
        super(permissonUtils, launcherUtils);
        mPrinter = HMBluetoothPrinter.getInstance();
    }

    @Override
    public void scan() {
        // A false result, meaning location is off or permissions were refused, opens nothing.
        checkPermission().subscribe(aBoolean -> {
            if (aBoolean) {
                Intent intent = new Intent(getActivity(), BluetoothScannerActivity.class);
                intent.putExtra(BluetoothScannerActivity.EXTRAS_DEVICE, BluetoothScannerActivity.EXTRAS_DEVICE_HM);
                launcherUtils.launch(intent);
            }
        }, Throwable::printStackTrace);
    }

    @Override
    public void connect() {
        String mac = SharedPreferencesUtils.getMac();
        // An empty saved address means no printer was stored, so there is no permission prompt and
        // no connection attempt.
        if (mac.equals("")) {
            return;
        }
        checkPermission().subscribe(aBoolean -> {
            if (aBoolean) {
                // The connect result is ignored here, and errors are only printed.
                mPrinter.connect(mac).subscribe(connected -> {
                }, Throwable::printStackTrace);
            }
        }, Throwable::printStackTrace);
    }

    private Observable<Boolean> checkPermission() {
        // The body runs again on each subscription, so every call repeats the location check, and
        // each path emits exactly one value and then completes.
        return Observable.create(subscriber -> {
            if (!checkLocationService()) {//检测地理位置服务
                subscriber.onNext(false);
                subscriber.onComplete();
                return;
            }

            if (isGranted) {
                subscriber.onNext(true);
                subscriber.onComplete();
                return;
            }

            // Asks for classic Bluetooth and both location permissions; success marks isGranted
            // and emits true, denial emits false.
            permissonUtils.setPermissionMessage("蓝牙").requestPermission(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    new PermissonUtils.OnPermissionResult() {

                        @Override
                        public void onSuccess() {
                            isGranted = true;
                            subscriber.onNext(true);
                            subscriber.onComplete();
                        }

                        @Override
                        public boolean onError() {
                            subscriber.onNext(false);
                            subscriber.onComplete();
                            return false;
                        }
                    });
        });
    }

    // 扫描时提示是否开启定位
    private boolean checkLocationService() {
        // With no application context the check fails silently, with no toast.
        if (PrinterHelper.getApplication() == null) {
            return false;
        } else {
            LocationManager locationManager = (LocationManager) PrinterHelper.getApplication().getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Toast.makeText(getActivity(), "为提高蓝牙扫描精度，请开启GPS定位服务", Toast.LENGTH_SHORT).show();
                // The settings screen opens 2000 ms after the toast, by which time the method has
                // already returned false.
                new Handler().postDelayed(() -> {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getActivity().startActivity(intent);
                }, 2000);
                return false;
            }
            return true;
        }
    }

    @Override
    public void disconnect() {
        mPrinter.disconnect();
    }

    @Override
    public void print(String text, PrinterPrintCallback callback) {
        // true calls onPrintSuccess, false reports a fixed failure message, and an error passes
        // its own message to onPrintFail.
        mPrinter.print(text).subscribe(aBoolean -> {
            if (aBoolean) {
                callback.onPrintSuccess();
            } else {
                callback.onPrintFail("打印失败");
            }
        }, e -> {
            callback.onPrintFail(e.getMessage());
            e.printStackTrace();
        });
    }

}
