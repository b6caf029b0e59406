/*
 * Runs a QR scan in two stages: it first gets the camera permission through PermissonUtils, then
 * opens QrCaptureActivity through LauncherUtils and turns that activity's result into one
 * ScanCallback call. Once the permission has been granted, isGranted stays true for the life of
 * this object. Later scans therefore go straight to the activity without asking again.
 */
package cc.dormerex.lib_qrcode.core;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_qrcode.view.QrCaptureActivity;
import cc.dormerex.lib_utils.launch.LauncherUtils;
import cc.dormerex.lib_utils.permisson.PermissonUtils;

/**
 * @Description: Qrcode
 */
public class QrCapture {
    private final AppCompatActivity mActivity;
    private final PermissonUtils permissonUtils;
    private final LauncherUtils launcherUtils;
    private boolean isGranted = false;//默认为未授权

    public QrCapture(AppCompatActivity activity) {
        this.mActivity = activity;
        permissonUtils = new PermissonUtils(activity);
        launcherUtils = new LauncherUtils(activity);
    }

    //点击扫描二维码调用
    public void scan(ScanCallback scanCallback) {
        if (isGranted) {
            _scan(scanCallback);
            return;
        }

        permissonUtils.requestPermission(Manifest.permission.CAMERA, new PermissonUtils.OnPermissionResult() {
            @Override
            public void onSuccess() {
                //获取到权限后直接打开扫码
                QrCapture.this.isGranted = true;
                _scan(scanCallback);
            }

            @Override
            public boolean onError() {
                //没有权限时直接提示并返回true,不显示对话框
                scanCallback.onScanFail("扫码需要相机权限");
                Toast.makeText(mActivity, "扫码需要相机权限", Toast.LENGTH_SHORT).show();

                // Returning true tells PermissonUtils to skip its settings dialog; the toast and
                // the failed callback take its place.
                return true;
            }
        });
    }

    private void _scan(ScanCallback scanCallback) {
        Intent intent = new Intent(mActivity, QrCaptureActivity.class);
        launcherUtils.launch(intent, (result) -> {  //用来当做跳转页面后onActivityResult返回数据的
            // A cancelled or failed result, or RESULT_OK with no extras, falls through to
            // onScanFail with no toast. Only a result whose result_type is not 1 also gets the
            // toast.
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null && data.getExtras() != null) {
                    Bundle extras = data.getExtras();
                    // result_type 1 marks a string payload, which is read from result_string; any
                    // other type is treated as a parse failure.
                    if (extras.getInt("result_type") == 1) {    //返回码类型: String
                        scanCallback.onScanSuccess(extras.getString("result_string"));
                        return;
                    }
                    Toast.makeText(mActivity, "解析条码失败", Toast.LENGTH_SHORT).show();
                }
            }
            scanCallback.onScanFail("解析条码失败");
        });
    }

    public interface ScanCallback {
        public void onScanSuccess(String data);

        public void onScanFail(String msg);
    }
}
