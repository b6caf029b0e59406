/*
 * Requests runtime permissions through RxPermissions and reports the outcome to an
 * OnPermissionResult. When the caller does not handle a denial itself, it falls back to a dialog
 * that leads to the app's settings page. A message set with setPermissionMessage appears in that
 * dialog for the next request only, since it is cleared after every result.
 */
package cc.dormerex.lib_utils.permisson;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tbruyelle.rxpermissions3.RxPermissions;

public class PermissonUtils {
    private final AppCompatActivity mActivity;
    private final RxPermissions rxPermissions;
    private String mMessage;

    public PermissonUtils(AppCompatActivity activity) {
        this.mActivity = activity;
        rxPermissions = new RxPermissions(activity);
    }

    public PermissonUtils setPermissionMessage(String mMessage) {
        this.mMessage = mMessage;
        return this;
    }

    public AppCompatActivity getActivity() {
        return this.mActivity;
    }

    public void requestPermission(String permission, OnPermissionResult onPermissionResult) {
        requestPermission(new String[]{permission}, onPermissionResult);
    }

    public void requestPermission(String[] permissions, OnPermissionResult onPermissionResult) {
        // Before Android M, permissions are granted at install time, so success is reported at
        // once without any request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onPermissionResult.onSuccess();
            return;
        }
        // The request is started on the UI thread, whichever thread calls this method.
        mActivity.runOnUiThread(() -> {
            rxPermissions.request(permissions)
                    .subscribe(aBoolean -> {
                        // RxPermissions emits true only when every requested permission is
                        // granted, so one refusal among several counts as a denial.
                        if (aBoolean) {
                            //同意了权限
                            onPermissionResult.onSuccess();
                        } else {//拒绝了权限
                            if (!onPermissionResult.onError()) {
                                showMissingPermissionDialog();
                            }
                        }

                        mMessage = null;
                    }, throwable -> {
                        if (!onPermissionResult.onError()) {
                            showMissingPermissionDialog();
                        }

                        mMessage = null;
                    });
        });
    }

    private void showMissingPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        // Without a message from setPermissionMessage, the dialog names a generic required
        // permission.
        String message = mMessage == null ? "必要" : mMessage;
        builder.setTitle("提示");
        builder.setMessage("当前应用缺少" + message + "权限。请点击\"设置\"-\"权限\"-打开所需权限。");
        // 拒绝
        builder.setNegativeButton("取消", (dialog, which) -> {

        });

        builder.setPositiveButton("设置", (dialog, which) -> {
            startAppSettings();
        });
        // Back presses and outside taps do not dismiss the dialog; only Cancel or Settings closes
        // it.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 启动应用的设置
     */
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
        mActivity.startActivity(intent);
    }

    public interface OnPermissionResult {
        public void onSuccess();

        //返回true的话就不显示对话框了
        public boolean onError();
    }
}
