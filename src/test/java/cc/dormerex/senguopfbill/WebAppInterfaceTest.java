/*
 * Robolectric tests cover the small calls on the bridge object that MainActivity registers as
 * android: version, vibration, window brightness, and saving a base64 image into the gallery. Each
 * test builds the main activity under the AppStarted rule, takes the bridge from the shadow
 * WebView and closes the activity afterwards. Calls that change the window or answer JavaScript
 * are checked after idling the main looper, since their effects show only once the posted work has
 * run.
 */
package cc.dormerex.senguopfbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

/**
 * The small JavaScript calls of WebAppInterface.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    @Rule
    public final AppStarted appStarted = new AppStarted();
    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private WebView webView;
    private WebAppInterface js;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        js = (WebAppInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    @After
    public void stopApp() {
        controller.close();
    }

    @Test
    public void versionCallsAnswerTheManifestsVersion() {
        // The values come from the test manifest: version code 1 and version name 1.0.0.
        assertEquals("1", js.appVersion());
        assertEquals("1.0.0", js.appVersionName());
    }

    @Test
    public void mobileShakeVibrates20Milliseconds() {
        js.mobileShake();
        // The shadow Vibrator records the duration of the last vibrate call, which must be 20 ms.
        assertEquals(20, shadowOf((Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void brightnessIsFullForOneElseTheSystems() {
        // "1" must set screenBrightness to 1, full brightness; "0" must set -1,
        // WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, so the system brightness applies
        // again.
        js.setWindowBrightness("1");
        ShadowLooper.idleMainLooper();
        assertEquals(1f, controller.get().getWindow().getAttributes().screenBrightness, 0f);
        js.setWindowBrightness("0");
        ShadowLooper.idleMainLooper();
        assertEquals(-1f, controller.get().getWindow().getAttributes().screenBrightness, 0f);
    }

    /**
     * From Android 10 the gallery takes the image without storage permission, which is never
     * granted from Android 13.
     */
    @Test
    public void saveImageWritesAJpegIntoTheGalleryOrReportsAFailure() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // The buffer is registered for the URI Robolectric's content resolver gives the first
        // insert (id 1), so the JPEG bytes the app writes land in it.
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        shadowOf(application.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);

        // saveImage answers by loading javascript:cb(...) with a status JSON into the WebView,
        // where cb is the callback name passed in.
        js.saveImage(Base64.getEncoder().encodeToString(png.toByteArray()), "cb");
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:cb({\"status\":\"success\"})", shadowOf(webView).getLastLoadedUrl());
        // The first insert must name a .jpeg file and place it under DCIM/ through RELATIVE_PATH,
        // the MediaStore column available from Android 10.
        ContentValues values = shadowOf(application.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".jpeg"));
        assertEquals("DCIM/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(gallery.size() > 0);

        // With invalid image data refused, the short base64 string no longer decodes to a bitmap,
        // and the callback must receive status fail.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        js.saveImage("aGVsbG8=", "cb");
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:cb({\"status\":\"fail\"})", shadowOf(webView).getLastLoadedUrl());
    }
}
