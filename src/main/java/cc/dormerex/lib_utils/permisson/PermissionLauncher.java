/*
 * Runs Android runtime permission requests for an AppCompatActivity and reports the outcome
 * through OnPermissionResult callbacks. The constructor registers one multi-permission launcher.
 * requestPermission either succeeds at once when the permissions are already granted, or stores a
 * one-shot listener and launches the system prompt. The registered callback hands the combined
 * result to that listener, which posts it back to the caller's looper. When the caller's onFail
 * returns false, a non-cancelable dialog explains which permission and feature are missing and
 * offers to open the app's settings page.
 */
package cc.dormerex.lib_utils.permisson;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cc.dormerex.lib_utils.R;

import java.util.Map;

public class PermissionLauncher {
    private final AppCompatActivity mActivity;
    /**
     * Registered once per instance and reused by every request, so all requests share this
     * launcher and the single listener field below.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private String permissionMessage = "必要";
    private String functionMessage = "该";
    /**
     * Only the most recent requestPermission call's listener is kept, so a later request replaces
     * the callback of an earlier pending one.
     */
    private PermissionListener permissionListener;
    /**
     * Filled each time the missing-permission dialog is built.
     */
    private LinearLayout linearLayout;

    /**
     * Must be constructed before the activity reaches STARTED, since AndroidX only allows
     * registerForActivityResult before that point.
     */
    public PermissionLauncher(AppCompatActivity context) {
        this.mActivity = context;
        permissionLauncher = context.registerForActivityResult(
                //请求多权限
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        // Results that arrive when no request has set a listener are dropped.
                        if(permissionListener != null){
                            boolean success = !result.isEmpty();
                            //判断是否已经授予权限
                            for(Map.Entry<String,Boolean> entry : result.entrySet()){
                                // Success needs every permission granted. An empty result map
                                // (an interrupted request) counts as failure.
                                if(!entry.getValue()){
                                    success = false;
                                }
                            }
                            permissionListener.onPermissionSelect(success);
                        }
                    }
                }
        );
    }

    /**
     * Both strings are placed into the dialog's HTML text by position, permission first and
     * feature second; returns this so calls can be chained.
     */
    public PermissionLauncher setPermissionTips(String permission, String functionName){
        this.permissionMessage = permission;
        this.functionMessage = functionName;
        return this;
    }

    public AppCompatActivity getActivity(){
        return mActivity;
    }

    /**
     * Returns true for an empty array, because the loop has nothing to reject; otherwise it stops
     * at the first permission that is not granted.
     */
    public boolean hasPermissions(String[] permissions){
        for (String per : permissions) {
            if (ActivityCompat.checkSelfPermission(mActivity, per) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermission(String permission, OnPermissionResult onPermissionResult){
        requestPermission(new String[]{permission},onPermissionResult);
    }
    public void requestPermission(String[] permissions, OnPermissionResult onPermissionResult){
        // Before Android 6.0 permissions are granted at install time, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onPermissionResult.onSuccess();
            return;
        }
        //判断是否已经授予权限
        if(hasPermissions(permissions)){
            onPermissionResult.onSuccess();
        }else{
            // Captures the calling thread's looper so the result callback runs on the same thread
            // that made the request.
            Handler handler = new Handler(Looper.myLooper());
            permissionListener = b -> {
                handler.post(() -> {
                    if(b){
                        onPermissionResult.onSuccess();
                    }else{
                        // onFail returning true means the caller handled the denial itself, so the
                        // default dialog is skipped.
                        if(!onPermissionResult.onFail()) {
                            showMissingPermissionDialog();
                        }
                    }
                });
            };
            permissionLauncher.launch(permissions);
        }
    }

    /**
     * Built on the UI thread because the denial can be reported on whatever looper the request
     * came from.
     */
    private void showMissingPermissionDialog() {
        executeOnMainThread(() -> {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(mActivity);

            builder.setTitle("提示");

            LayoutInflater inflater = mActivity.getLayoutInflater();
            linearLayout = (LinearLayout)inflater.inflate(R.layout.dialog_permission, null);
            TextView tips = linearLayout.findViewById(R.id.tips);
            tips.setText(Html.fromHtml(String.format("当前应用需要获取<font color='#009688'><b>%s</b></font>权限，否则将不能使用<font color='#009688'><b>%s</b></font>功能，应用其他功能仍可正常使用。", permissionMessage, functionMessage)));

            builder.setView(linearLayout);
            builder.setNegativeButton("取消", (dialog, which) -> {

            });
            builder.setPositiveButton("设置", (dialog, which) -> {
                startAppSettings();
            });
            // Not cancelable, so the dialog only closes through Cancel or Settings.
            builder.setCancelable(false);
            builder.show();//show the alert
        });
    }

    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI points the settings screen at this app's own details page.
        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
        mActivity.startActivity(intent);
    }

    private void executeOnMainThread(Runnable runnable) {
        mActivity.runOnUiThread(runnable);
    }

    private interface PermissionListener{
        void onPermissionSelect(Boolean success);
    }
    public interface OnPermissionResult{
        void onSuccess();

        /**
         * return true if user handle this method
         */
        boolean onFail();
    }

}
