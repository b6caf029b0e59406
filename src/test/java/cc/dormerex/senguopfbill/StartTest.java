/*
 * Robolectric tests drive the app's start-up paths: the privacy dialog on the splash screen, the
 * in-app browser, the foreground notification service that the main screen starts, and what
 * happens on an uncaught exception. Each test builds its activities or services through
 * Robolectric controllers and then reads the shadows for started intents, dialogs, toasts and
 * loaded URLs. The privacy test depends on its three splash launches running in order inside one
 * test, because the consent stored by the second launch is what lets the third skip the dialog.
 * The process-wide default uncaught exception handler is saved when the test instance is created
 * and put back after each test.
 */
package cc.dormerex.senguopfbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.webkit.WebView;

import cc.dormerex.senguopfbill.global.App;
import cc.dormerex.senguopfbill.service.NotificationService;
import cc.dormerex.senguopfbill.view.WebViewActivity;

import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import webview.WebKernel;
import webview.WebViewSettings;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Read when JUnit creates the test instance, before the test body runs, so any handler a test
     * leaves installed is replaced by this one in restoreDefaultHandler.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    @Test
    public void privacyConsentIsAskedOnceBeforeTheMainScreen() {
        Application application = RuntimeEnvironment.getApplication();
        // First launch with no consent stored: the dialog must be showing, and refusing must
        // finish the splash, start no activity and leave consent unset.
        SplashActivity refused = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.buttonDisagree).performClick();
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(application).getNextStartedActivity());
        assertFalse(WebViewSettings.isPrivacyAgreed(application));

        // Second launch: a new dialog (assertNotSame) shows that the refusal was not remembered;
        // agreeing must store consent, leave the kernel at WEBKIT and start MainActivity.
        SplashActivity agreed = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, second);
        second.findViewById(R.id.buttonAgree).performClick();
        assertTrue(WebViewSettings.isPrivacyAgreed(application));
        assertEquals(WebKernel.WEBKIT, WebViewSettings.getWebKernel(application));
        assertEquals(MainActivity.class.getName(),
                shadowOf(agreed).getNextStartedActivity().getComponent().getClassName());
        assertTrue(agreed.isFinishing());

        // Third launch: with consent stored, no new dialog appears (the latest is still the second
        // one) and MainActivity starts at once.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertSame(second, ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inAppBrowserLoadsTheGivenUrl() {
        // The URL goes in under EXTRA_URL; the shadow WebView records the last URL passed to
        // loadUrl, which must be exactly this one, query string included.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.EXTRA_URL, "https://www.vendor.example/pay?id=1");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://www.vendor.example/pay?id=1", shadowOf(webView).getLastLoadedUrl());
        // A false result from shouldOverrideUrlLoading means the WebView loads the next page
        // itself, so navigation stays inside this activity.
        assertFalse(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, MainActivityTest.request("https://www.vendor.example/next")));
    }

    @Test
    public void mainScreenRunsTheNotificationServiceInTheForeground() {
        Application application = RuntimeEnvironment.getApplication();
        App.init(application);
        // try-with-resources closes the controller, which tears the activity down, even when an
        // assertion fails.
        try (ActivityController<MainActivity> ignored = Robolectric.buildActivity(MainActivity.class).setup()) {
            Intent started = shadowOf(application).getNextStartedService();
            assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
            // The service is built from the very intent the activity started; startCommand(0, 1)
            // passes flags 0 and start id 1, after which it must have gone foreground with a
            // notification on the channel_id_audio channel.
            NotificationService service = Robolectric.buildService(NotificationService.class, started)
                    .create().startCommand(0, 1).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertNotNull(notification);
            assertEquals("channel_id_audio", notification.getChannelId());

            // A sticky restart after the process was killed: a null intent and no saved context.
            NotificationService.mContext = null;
            // With the static mContext cleared just above, this service has no context left over
            // from the first one and must still post the same foreground notification while
            // handling the null intent.
            NotificationService restarted = Robolectric.buildService(NotificationService.class).create().get();
            restarted.onStartCommand(null, Service.START_FLAG_RETRY, 2);
            assertEquals("channel_id_audio", shadowOf(restarted).getLastForegroundNotification().getChannelId());
        }
    }

    @Test
    public void anUncaughtExceptionToastsAndFinishesTheActivities() throws Exception {
        App.init(RuntimeEnvironment.getApplication());
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra(WebViewActivity.EXTRA_URL, MainActivity.BASE_URL)).setup().get();
        // Should the crash handling call System.exit, checkExit throws instead, so the JVM running
        // the tests keeps going; checkPermission is overridden to allow everything else, so that
        // only exits are blocked.
        SecurityManager securityManager = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // An exception thrown on a new thread with no handler of its own goes to the default
            // uncaught exception handler; join waits until that handler has returned.
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            thread.start();
            thread.join();
        } finally {
            // The previous manager is restored in finally, so no later code runs with exits
            // blocked even if the thread fails to start or join is interrupted.
            System.setSecurityManager(securityManager);
        }
        // The toast and the finishing are checked only after the main looper is drained, as work
        // posted there from the crashing thread runs only then.
        ShadowLooper.idleMainLooper();
        assertEquals("程序出现异常，即将退出~", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
