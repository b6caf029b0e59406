/*
 * Tests the QrCapture plug-in of the web bridge and the scanQrString method of the "android"
 * interface. A call checks the camera permission, starts QrCaptureActivity for a result and
 * answers the page from that result. The tests drive the scanner through Robolectric's camera,
 * feed it NV21 preview frames and then hand its result back to MainActivity as the system would. A
 * scan that finds a code answers with the decoded text. A refused permission or leaving with back
 * answers an error, or calls the JavaScript callback with an empty string.
 */
package cc.dormerex.lib_qrcode;

import static cc.dormerex.senguopfbill.BridgeDriver.await;
import static cc.dormerex.senguopfbill.BridgeDriver.awaitResponse;
import static cc.dormerex.senguopfbill.BridgeDriver.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import cc.dormerex.lib_qrcode.view.QrCaptureActivity;
import cc.dormerex.senguopfbill.AppStarted;
import cc.dormerex.senguopfbill.MainActivity;
import cc.dormerex.senguopfbill.WebAppInterface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QrCaptureTest {
    /**
     * Size of the preview frames given to the camera callback; the QR code is drawn in their
     * middle.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    @Rule
    public final AppStarted appStarted = new AppStarted();

    /**
     * The back camera.
     */
    @Before
    public void setUp() {
        // Registers camera 0 as a back camera, so the scanner has a camera to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * An NV21 preview frame whose luminance plane shows a QR code of the text.
     */
    private static byte[] qrFrame(String text) throws Exception {
        // A 400 by 400 pixel matrix, including the writer's default quiet zone, which is drawn
        // into the frame at the offsets below.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // NV21 is a full-size luminance plane followed by an interleaved chroma plane of half that
        // size: 640 × 480 × 3 / 2 = 460800 bytes, the first 307200 of them luminance.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // 255 makes the background white in luminance; only luminance bytes are drawn on
        // afterwards.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Dark modules become 0 at offset (120, 40), which centres the code: (640 −
                    // 400) / 2 = 120 and (480 − 400) / 2 = 40. The last index, 439 × 640 + 519 =
                    // 281479, stays inside the 307200-byte luminance plane.
                    frame[(y + 40) * WIDTH + x + 120] = 0;
                }
            }
        }
        return frame;
    }

    /**
     * Waits for the scanner that the call starts, opens it and creates its preview surface.
     */
    private static ActivityController<QrCaptureActivity> openScanner(MainActivity main) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // skips the system's permission request, which is started for a result too
        await(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && started[0].intent.getComponent() != null);
        assertEquals(QrCaptureActivity.class.getName(), started[0].intent.getComponent().getClassName());
        // The scanner is built from the very intent MainActivity started, so its result can later
        // be matched to that request.
        ActivityController<QrCaptureActivity> scanner = Robolectric.buildActivity(QrCaptureActivity.class, started[0].intent).setup();
        SurfaceView preview = scanner.get().findViewById(R.id.preview);
        // Robolectric's fake holder fires no callbacks by itself, so each callback the scanner
        // registered is told here that the surface exists.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return scanner;
    }

    /**
     * Hands the scanner's result back to MainActivity, as the system does when it finishes.
     */
    private static void returnResult(MainActivity main, QrCaptureActivity scanner) {
        // Finishing shows the scanner has set its result and closed itself.
        assertTrue(scanner.isFinishing());
        // receiveResult finds the request MainActivity started with this intent and delivers the
        // scanner's result code and data to it.
        shadowOf(main).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /**
     * Checks a granted scan: an empty frame leaves the scanner open, a frame with a QR code closes
     * it with RESULT_OK, and the page gets the text as data.value.
     */
    @Test
    public void scanResolvesTheTextInTheCode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity main = controller.get();
            WebView webView = main.getBridge().getWebView();
            String callbackId = post(webView, "QrCapture", "scan", "{}");
            QrCaptureActivity scanner = openScanner(main).get();

            // The scanner keeps its Camera in a private field named camera, reached by reflection
            // to feed it frames.
            Camera camera = ReflectionHelpers.getField(scanner, "camera");
            assertTrue(shadowOf(camera).isPreviewing());
            // An all-zero frame holds no code, so the scanner keeps previewing and does not
            // finish.
            shadowOf(camera).invokePreviewCallback(new byte[WIDTH * HEIGHT * 3 / 2]);
            assertFalse(scanner.isFinishing());
            shadowOf(camera).invokePreviewCallback(qrFrame("https://app.example/order?id=42"));
            assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
            returnResult(main, scanner);

            JSONObject response = awaitResponse(webView, callbackId);
            assertTrue(response.getBoolean("success"));
            assertEquals("https://app.example/order?id=42", response.getJSONObject("data").getString("value"));
        }
    }

    /**
     * Checks two rejections, a denied camera permission and pressing back in the scanner, each
     * with its own error message.
     */
    @Test
    public void refusedCameraAndLeavingWithoutACodeAreRejected() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity main = controller.get();
            WebView webView = main.getBridge().getWebView();
            String refused = post(webView, "QrCapture", "scan", "{}");
            await(() -> shadowOf(main).getLastRequestedPermission() != null);
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
            // The denial is delivered by hand, since Robolectric does not answer permission
            // requests itself.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            JSONObject response = awaitResponse(webView, refused);
            assertFalse(response.getBoolean("success"));
            assertEquals("扫码需要相机权限", response.getJSONObject("error").getString("message"));

            // Granted now, so the second scan reaches the scanner.
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            String left = post(webView, "QrCapture", "scan", "{}");
            QrCaptureActivity scanner = openScanner(main).get();
            scanner.getOnBackPressedDispatcher().onBackPressed();
            // Back sets RESULT_CANCELED, which the plug-in answers with 解析条码失败.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
            returnResult(main, scanner);
            response = awaitResponse(webView, left);
            assertFalse(response.getBoolean("success"));
            assertEquals("解析条码失败", response.getJSONObject("error").getString("message"));
        }
    }

    /**
     * Checks scanQrString: the text goes to the named callback as a double-quoted argument, and
     * leaving without a code calls it with ''.
     */
    @Test
    public void jsScanLoadsTheTextOrEmptyWhenLeftWithoutACode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity main = controller.get();
            WebView webView = main.getBridge().getWebView();
            WebAppInterface js = (WebAppInterface) shadowOf(webView).getJavascriptInterface("android");
            js.scanQrString("cb");
            QrCaptureActivity scanner = openScanner(main).get();
            Camera camera = ReflectionHelpers.getField(scanner, "camera");
            shadowOf(camera).invokePreviewCallback(qrFrame("order 42"));
            returnResult(main, scanner);
            // The callback is loaded through work posted to the main looper, which runs here
            // before the last loaded URL is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("javascript:cb(\"order 42\")", shadowOf(webView).getLastLoadedUrl());

            js.scanQrString("cb");
            scanner = openScanner(main).get();
            scanner.getOnBackPressedDispatcher().onBackPressed();
            returnResult(main, scanner);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("javascript:cb('')", shadowOf(webView).getLastLoadedUrl());
        }
    }

    /**
     * Checks that a denied camera permission makes scanQrString call the callback with ''.
     */
    @Test
    public void jsScanWithTheCameraRefusedLoadsEmpty() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity main = controller.get();
            WebView webView = main.getBridge().getWebView();
            ((WebAppInterface) shadowOf(webView).getJavascriptInterface("android")).scanQrString("cb");
            await(() -> shadowOf(main).getLastRequestedPermission() != null);
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("javascript:cb('')", shadowOf(webView).getLastLoadedUrl());
        }
    }
}
