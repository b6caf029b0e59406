/*
 * Launches SplashActivity, takes the privacy dialog it shows as the latest dialog, prints that
 * dialog's texts and taps agree. It then takes the intent the splash started and builds
 * MainActivity from it, idles the looper so the first load is recorded, and prints the loaded URL
 * and the visible texts. The default uncaught-exception handler is saved first and put back at the
 * end, because the launch replaces it. printTexts walks the view tree depth first, and each
 * visible, non-empty text prints at the same indent.
 */
package cc.dormerex.senguopfbill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README), not a test: launches the app from SplashActivity, agrees to the
 * privacy dialog, reaches MainActivity and prints what it shows. With
 * -Drobolectric.graphicsMode=NATIVE it also saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void start() throws Exception {
        // Launching the splash runs the app's init, which swaps the default handler; this keeps
        // the old one so it can be put back.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        System.out.println("Privacy dialog:");
        printTexts(privacy.getWindow().getDecorView(), "  ");
        privacy.findViewById(R.id.buttonAgree).performClick();

        // MainActivity is built from the exact intent the splash started after agreeing, so it
        // gets whatever extras the splash passed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().visible().get();
        // The first page load is queued on the main looper, so the looper runs before the loaded
        // URL is read.
        ShadowLooper.idleMainLooper();
        System.out.println("Web view loaded: " + shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());
        System.out.println("Screen texts:");
        printTexts(main.getWindow().getDecorView(), "  ");

        // Drawing happens only with native graphics. The 360dp by 640dp screen at xhdpi (twice the
        // base density) gives the decor view about 720 by 1280 pixels, which sets the bitmap size.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/start-screen.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Picture: " + out.getAbsolutePath());
        }
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private static void printTexts(View view, String indent) {
        // A hidden view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped so that only visible words print.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in order at the same indent, so nesting depth does not show in
            // the output.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
