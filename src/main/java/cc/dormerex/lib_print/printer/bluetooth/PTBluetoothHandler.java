/*
 * Connects the generic PrinterHandler actions to the PTBlueToothPrinter singleton. Both scan and
 * connect first pass through checkPermission, which requires the GPS location provider to be on
 * and then requests the Bluetooth and location permissions. scan opens the scanner activity in PT
 * mode, connect uses the saved PT MAC, and print turns the printer's Boolean result into
 * PrinterPrintCallback calls.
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

public class PTBluetoothHandler extends PrinterHandler {

    /**
     * Set only after a successful permission request on this handler, after which later checks
     * skip the request. The GPS check still runs on every call.
     */
    private boolean isGranted = false;
    private final PTBlueToothPrinter mPrinter = PTBlueToothPrinter.getInstance();

    public PTBluetoothHandler(PermissonUtils permissonUtils, LauncherUtils launcherUtils) {
        super(permissonUtils, launcherUtils);
    }

    @Override
    public void scan() {
        //1.检查权限
        checkPermission().subscribe(aBoolean -> {
            if (aBoolean) {
                //2.扫描PT打印机
                Intent intent = new Intent(getActivity(), BluetoothScannerActivity.class);
                // This extra tells BluetoothScannerActivity to look for the PT kind of device.
                intent.putExtra(BluetoothScannerActivity.EXTRAS_DEVICE, BluetoothScannerActivity.EXTRAS_DEVICE_PT);
                launcherUtils.launch(intent);
            }
        }, Throwable::printStackTrace);
    }

    @Override
    public void connect() {
        //1.检查权限
        String mac = SharedPreferencesUtils.getPtMac();
        // Without a saved MAC there is no target, so neither the permission check nor the connect
        // runs.
        if (mac.equals("")) return;
        checkPermission().subscribe(aBoolean -> {
            if (aBoolean) {
                //2.连接PT打印机
                mPrinter.connect(mac).subscribe(connected -> {
                }, Throwable::printStackTrace);
            }
        }, Throwable::printStackTrace);
    }

    @Override
    public void disconnect() {
        mPrinter.disconnect();
    }

    @Override
    public void print(String data, PrinterPrintCallback mCallback) {
        // A false result gives a generic failure message, and an error passes the throwable's
        // message through.
        mPrinter.print(data).subscribe(aBoolean -> {
            if (aBoolean) mCallback.onPrintSuccess();
            else mCallback.onPrintFail("打印失败");
        }, throwable -> {
            mCallback.onPrintFail(throwable.getMessage());
            throwable.printStackTrace();
        });
    }


    private Observable<Boolean> checkPermission() {
        return Observable.create(subscriber -> {
            // The location check comes first, so with GPS off no permission dialog is shown and
            // the result is false.
            if (!checkLocationService()) {
                subscriber.onNext(false);
                subscriber.onComplete();
                return;
            }
            if (isGranted) {
                subscriber.onNext(true);
                subscriber.onComplete();
            } else {
                // Requests the legacy Bluetooth permissions plus both location permissions as one
                // batch.
                permissonUtils.setPermissionMessage("蓝牙").requestPermission(new
                        String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, new PermissonUtils.OnPermissionResult() {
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
            }
        });
    }

    private boolean checkLocationService() {
        if (PrinterHelper.getApplication() == null)
            return false;
        LocationManager locationManager = (LocationManager) PrinterHelper.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; network-based location being on does not pass this check.
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 判断是否开启GPS定位服务
        if (!isGpsEnabled) {
            Toast.makeText(getActivity(), "为提高蓝牙扫描精度，请开启GPS定位服务", Toast.LENGTH_SHORT).show();
            // 引导用户开启GPS定位服务
            new Handler().postDelayed(() -> {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                getActivity().startActivity(intent);
            }, 2000);
            // Returns false straight away, so the current scan or connect stops. The user has to
            // trigger it again after enabling GPS.
            return false;
        } else
            return true;
    }
}
