/*
 * Picks the web engine the app will use before it opens the main screen. onCreate first switches
 * off several of the X5 library's device-info options. It then starts kernel setup at once if
 * consent is already saved, or shows a consent dialog whose agree path starts setup and whose
 * disagree path closes the screen. Setup either forces the system WebView and moves on, or waits
 * for both X5 init callbacks and saves the kernel that loaded. Every route ends in navigateToMain,
 * which a flag limits to one launch.
 */
package cc.dormerex.senguopfbill;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.senguopfbill.global.App;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsPrivacyAccess;

import dialog.PrivacyDialog;
import webview.EnvUtils;
import webview.WebKernel;
import webview.WebViewSettings;

public class SplashActivity extends AppCompatActivity {
    /**
     * Set by the X5 init callbacks; navigation waits until both are true.
     */
    private Boolean coreInitFinished = false;
    private Boolean viewInitFinished = false;
    /**
     * Guards navigateToMain so MainActivity is started only once, even if several paths reach it.
     */
    private Boolean navigated = false;
    /**
     * Threshold compared with EnvUtils.getVersionCode only when no kernel has been saved yet.
     */
    private static int minX5VersionCode = 80;
    private PrivacyDialog privacyDialog;

    private void showPrivacyDialog(){
        privacyDialog = new PrivacyDialog(this);
        privacyDialog.setListener(new PrivacyDialog.PrivacyDialogListener(){

            @Override
            public void onAgree() {
                // 标记隐私政策已同意
                WebViewSettings.setPrivacyAgreed(SplashActivity.this, true);
                // 继续初始化流程
                initX5Environment();
            }

            @Override
            public void onDisagree() {
                // 用户不同意，退出应用
                finish();
            }
        });
        privacyDialog.show();
    }
    private void disableTbsPrivacy(){
        TbsPrivacyAccess.DeviceId.setEnabled(false);
        TbsPrivacyAccess.Imsi.setEnabled(false);
        TbsPrivacyAccess.AndroidId.setEnabled(false);
        TbsPrivacyAccess.AndroidVersion.setEnabled(false);
        TbsPrivacyAccess.MacAddress.setEnabled(false);
        TbsPrivacyAccess.AppList.setEnabled(false);
        TbsPrivacyAccess.DeviceId.setEnabled(false);
        TbsPrivacyAccess.DeviceModel.setEnabled(false);
    }
    private void initX5Environment(){
        // 根据已记录的内核类型决定是否使用系统WebView
        boolean disableUseTbs = (WebViewSettings.getWebKernel(this) == WebKernel.WEBKIT);
        // First launch tries X5 unless the version meets the threshold and X5 still cannot load:
        // version 85 with canLoadX5 false picks the system kernel, while version 79 tries X5
        // anyway.
        if (WebViewSettings.getWebKernel(this) == WebKernel.UNKNOWN) {
            disableUseTbs = false; // 尚未记录内核类型时，默认尝试使用TBS内核
            int ver = EnvUtils.getVersionCode(this);
            if (ver >= minX5VersionCode && !QbSdk.canLoadX5(this)) { // 版本满足但X5当前不可加载时，使用系统内核
                disableUseTbs = true;
            }
        }

        if (EnvUtils.isX5Unsupported() || EnvUtils.isX5Disabled() || disableUseTbs) {
            QbSdk.forceSysWebView(); // 强制使用系统WebView
            QbSdk.disAllowThirdAppDownload(); // 禁止下载X5内核
            // Saving WEBKIT means later launches reach this branch straight away through
            // disableUseTbs.
            WebViewSettings.setWebKernel(this, WebKernel.WEBKIT); // 设置当前内核为WEBKIT内核
            navigateToMain(); // 无需等待X5初始化完成直接进入主界面
        } else {
            // Skips waiting only when TBS was saved earlier and the library reports that its
            // environment is already set up.
            if (WebViewSettings.getWebKernel(this) == WebKernel.TBS && QbSdk.getIsInitX5Environment()) { // X5环境已初始化，直接进入主界面
                navigateToMain();
            } else {
                // 需要等待X5内核初始化完成后进入主页
                QbSdk.setDownloadWithoutWifi(true); // 允许在非wifi网络下下载X5内核
                QbSdk.setNeedInitX5FirstTime(true);
                // The two callbacks may arrive in either order. Each sets its flag and calls
                // navigateWhenReady, so navigation happens after the later one.
                QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
                    @Override
                    public void onCoreInitFinished() {
                        coreInitFinished = true;
                        navigateWhenReady();
                    }

                    @Override
                    public void onViewInitFinished(boolean isX5Core) {
                        // The saved kernel follows what the library actually loaded, so a failed
                        // X5 load is remembered as WEBKIT.
                        if (isX5Core) {
                            WebViewSettings.setWebKernel(SplashActivity.this, WebKernel.TBS);
                        } else {
                            WebViewSettings.setWebKernel(SplashActivity.this, WebKernel.WEBKIT);
                        }
                        viewInitFinished = true;
                        navigateWhenReady();
                    }
                });
            }
        }

        // Runs on every setup path, including ones that already called navigateToMain, because
        // finish does not end this method.
        App.init(this.getApplication());

    }

    public void navigateWhenReady() {
        if (coreInitFinished && viewInitFinished) {
            navigateToMain();
        }
    }

    public void navigateToMain() {
        if (navigated) {
            return;
        }
        navigated = true;
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task drops the splash screen from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Runs on every launch, before any QbSdk call on either path.
        disableTbsPrivacy();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (WebViewSettings.isPrivacyAgreed(this)) {
            initX5Environment();
        }else{
            showPrivacyDialog();
        }

    }


}
