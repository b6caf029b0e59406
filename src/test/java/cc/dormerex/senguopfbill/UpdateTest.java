/*
 * Robolectric tests cover the update check and the APK download-and-install path, both driven
 * through the JavaScript bridge object that MainActivity registers as android. Before each test a
 * MockWebServer is bound to the host and port of MainActivity.BASE_URL, and each test queues the
 * replies that its checks will get, in the order the requests are made. Checks and downloads
 * complete asynchronously, so each step waits with BridgeDriver.await for a dialog, toast, request
 * count or receiver before asserting. Downloads go through the shadow DownloadManager, and a test
 * finishes one itself by setting the request status and sending ACTION_DOWNLOAD_COMPLETE.
 */
package cc.dormerex.senguopfbill;

import static cc.dormerex.senguopfbill.BridgeDriver.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The update server is the app's own backend: a local server that the base URL setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    @Rule
    public final AppStarted appStarted = new AppStarted();
    private ActivityController<MainActivity> controller;
    private WebAppInterface js;

    @Before
    public void startApp() throws Exception {
        Uri base = Uri.parse(MainActivity.BASE_URL);
        // Binding to the host and port of BASE_URL lets the app reach this server with no setting
        // changed; start throws if the port is already taken.
        server.start(InetAddress.getByName(base.getHost()), base.getPort());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The bridge is fetched from the shadow WebView by its JavaScript name, so each call here
        // goes to the same object the page would call.
        js = (WebAppInterface) shadowOf(controller.get().getBridge().getWebView()).getJavascriptInterface("android");
    }

    @After
    public void stopApp() throws Exception {
        controller.close();
        server.shutdown();
    }

    /**
     * Queues one update reply. For verCode 2 and level 0 the body gives version name 1.2.0, log
     * 修复问题 and the APK at BASE_URL/app-2.apk. The version code is compared with the installed code
     * 1, and the level chooses the kind of prompt.
     */
    private void answer(int verCode, int level) {
        server.enqueue(new MockResponse().setBody("{\"Android\":{\"verCode\":" + verCode + ",\"verName\":\"1." + verCode
                + ".0\",\"log\":\"修复问题\",\"url\":\"" + MainActivity.BASE_URL + "/app-" + verCode + ".apk\",\"level\":" + level + "}}"));
    }

    /**
     * Checks for an update and returns the dialog that it shows.
     */
    private AlertDialog checkAndAwaitDialog() {
        // The dialogs already shown are copied first, so the wait ends only when this check adds a
        // dialog and not on one left from an earlier check in the same test.
        List<?> before = List.copyOf(ShadowDialog.getShownDialogs());
        js.checkUpdate();
        await(() -> ShadowDialog.getShownDialogs().size() > before.size());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Asserts that at least one download exists and returns the shadow's request for the first row
     * of the query; each test here starts at most one download.
     */
    private static DownloadManager.Request onlyRequest(DownloadManager downloads) {
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            return shadowOf(downloads).getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
    }

    private static String title(AlertDialog dialog) {
        // The title is read from AppCompat's alertTitle view because the dialog offers no getter
        // for it.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void aNewerVersionIsPromptedByItsLevel() throws Exception {
        answer(2, 0);
        AlertDialog normal = checkAndAwaitDialog();
        // takeRequest gives the check that the app sent: its path and its JSON body carrying the
        // installed version 1 must match exactly, spacing included.
        RecordedRequest request = server.takeRequest();
        assertEquals("/salersman/checkupdate", request.getPath());
        assertEquals("{\"current_version\": 1}", request.getBody().readUtf8());
        // A level 0 reply gives the plain new-version title (检查到新版本) and a Cancel (取消) negative
        // button.
        assertEquals("检查到新版本: 1.2.0", title(normal));
        assertEquals("取消", normal.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Level 2 marks a major update: the title asks the user to update before going on, the
        // negative button reads Exit (退出), and the dialog cannot be cancelled.
        answer(3, 2);
        AlertDialog forced = checkAndAwaitDialog();
        assertEquals("检查到重大版本，请更新后继续使用: 1.3.0", title(forced));
        assertEquals("退出", forced.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(forced).isCancelable());
    }

    @Test
    public void anIgnoredVersionIsNotPromptedAgainButANewerOneIs() {
        answer(2, 1);
        AlertDialog suggested = checkAndAwaitDialog();
        // Level 1 offers a neutral button; pressing it is expected to mark version 2 as ignored.
        suggested.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        int shown = ShadowDialog.getShownDialogs().size();
        // The same version 2 must now show no dialog, so the test can only wait until the server
        // has seen the second request. Version 4 at level 1 must then prompt, and over both checks
        // the dialog count grows by exactly one.
        answer(2, 1);
        js.checkUpdate();
        await(() -> server.getRequestCount() == 2);
        answer(4, 1);
        AlertDialog newer = checkAndAwaitDialog();
        assertEquals("检查到重要版本，建议更新: 1.4.0", title(newer));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noNewerVersionOrAServerErrorIsToasted() {
        // verCode 1 equals the installed code, so the app must toast that it is already up to
        // date; the 500 reply queued next must toast a check error (检查更新出错) instead.
        answer(1, 0);
        js.checkUpdate();
        await(() -> "当前版本已经是最新的了".equals(ShadowToast.getTextOfLatestToast()));

        server.enqueue(new MockResponse().setResponseCode(500).setBody("Internal Server Error"));
        js.checkUpdate();
        await(() -> "检查更新出错".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theApkIsDownloadedThenInstalledThroughTheFileProvider() throws Exception {
        answer(2, 0);
        // The positive button starts the download; idling the main looper runs whatever the click
        // posted before the test waits for the request.
        checkAndAwaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        DownloadManager downloads = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
        await(() -> shadowOf(downloads).getRequestCount() == 1);
        DownloadManager.Request request = onlyRequest(downloads);
        // The download must fetch the url from the reply into the app's external Downloads folder,
        // named after the last path segment, app-2.apk.
        assertEquals(MainActivity.BASE_URL + "/app-2.apk", shadowOf(request).getUri().toString());
        File apk = new File(application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-2.apk");
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());

        // The shadow DownloadManager only records requests and downloads nothing, so a few bytes
        // are written to give the finished file something to install.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Allowing installs from unknown sources makes the app open the installer rather than the
        // settings screen tested below.
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
        // The completion broadcast is sent by hand; on success the app must start ACTION_VIEW with
        // a content URI from its FileProvider (authority package name plus .fileprovider, path
        // download/app-2.apk) and the APK MIME type.
        application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        await(() -> shadowOf(application).peekNextStartedActivity() != null);
        Intent install = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://cc.dormerex.senguopfbill.fileprovider/download/app-2.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void installingUnknownAppsNotAllowedOpensItsSettings() throws Exception {
        // With installs from unknown sources refused, a finished download must open the system
        // settings screen for that permission instead of the installer.
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(false);
        // updateApkByUrl starts a download directly, with no check or dialog before it.
        js.updateApkByUrl(MainActivity.BASE_URL + "/app.apk");
        DownloadManager downloads = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
        await(() -> shadowOf(downloads).getRequestCount() == 1);
        Files.write(new File(application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk").toPath(), new byte[]{1});
        shadowOf(onlyRequest(downloads)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        await(() -> shadowOf(application).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(application).getNextStartedActivity().getAction());
    }

    @Test
    public void aFailedDownloadIsToastedAndNoLongerAwaited() {
        js.updateApkByUrl(MainActivity.BASE_URL + "/app.apk");
        DownloadManager downloads = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Waiting for a receiver registered for ACTION_DOWNLOAD_COMPLETE makes sure the broadcast
        // below is not sent before the app listens for it.
        await(() -> !shadowOf(application).getReceiversForIntent(complete).isEmpty());
        shadowOf(onlyRequest(downloads)).setStatus(DownloadManager.STATUS_FAILED);
        application.sendBroadcast(complete);
        await(() -> "下载更新安装包失败".equals(ShadowToast.getTextOfLatestToast()));
        // After a failed download the receiver must be gone, so a later completion broadcast is
        // not handled again.
        assertTrue(shadowOf(application).getReceiversForIntent(complete).isEmpty());
    }

    @Test
    public void anEmptyUrlDoesNothingAndAFileNameOutsideTheFolderIsRefused() {
        DownloadManager downloads = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
        // An empty URL must start nothing. A URL whose last segment is .. would name the parent of
        // the download folder and must be refused with the download-failed toast (下载更新安装包失败).
        // Neither call may enqueue a request.
        js.updateApkByUrl("");
        js.updateApkByUrl(MainActivity.BASE_URL + "/..");
        await(() -> "下载更新安装包失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }
}
