/*
 * Estimates the soft keyboard height by showing an invisible popup over the activity's decor view
 * and watching its visible display frame on every global layout. The largest frame bottom seen so
 * far is the baseline, and the shortfall below it, converted to dp, is the height. That height
 * goes to HeightListener after a 200 ms debounce, and 0 is sent when the height falls back. The
 * caller sets a listener and calls destroy when done.
 */
package cc.dormerex.lib_app.keyboard;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class HeightProvider extends PopupWindow {

    /**
     * Debounce queue for listener callbacks.
     */
    private final Handler heightHandler = new Handler();
    private final View rootView;
    private HeightListener listener;
    /**
     * Largest frame bottom seen so far. It only ever grows, so it serves as the keyboard-closed
     * baseline.
     */
    private int heightMax;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public HeightProvider(Activity activity) {
        super(activity);
        rootView = new View(activity);
        setContentView(rootView);
        // Zero width keeps the popup from showing any content, while full height lets its frame
        // follow the window.
        setWidth(0);
        // The height must follow the window, or the visible frame would not shrink.
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Adjust-resize lets the keyboard shrink this popup's frame, and that shrinkage is what
        // onGlobalLayout measures.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(INPUT_METHOD_NEEDED);
        initPopup(activity);
    }

    private void initPopup(Activity mActivity) {
        if (!HeightProvider.this.isShowing()) {
            View view = mActivity.getWindow().getDecorView();
            // showAtLocation needs an attached window, so showing waits until the decor view has
            // been processed and only happens if it is shown.
            view.post(() -> {
                if (view.isShown()) {
                    HeightProvider.this.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
                }
            });
        }
        initLayoutObserver(mActivity);
    }

    private void initLayoutObserver(Activity mActivity) {
        final DisplayMetrics outMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        final float density = outMetrics.density;
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Last computed diff, used so the same value is not reported twice.
            int previousHeightDiff = 0;

            @Override
            public void onGlobalLayout() {
                // With no listener the method returns before updating heightMax or
                // previousHeightDiff.
                if (listener == null) return;
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.bottom;
                if (visibleHeight > heightMax) {
                    heightMax = visibleHeight;
                }

                // hidden height in dp, taken as the keyboard height
                int heightDiff = (int) ((heightMax - visibleHeight) / density);

                // Example: density 2.75, heightMax 2340, bottom 1500 gives 840 / 2.75 ≈ 305 dp, so
                // 305 is sent. When bottom returns to 2340, the diff drops from 305 to 0, so 0 is
                // sent.
                if (heightDiff > 100 && heightDiff != previousHeightDiff) {
                    notifyHeightListener(heightDiff);
                } else if (heightDiff != previousHeightDiff && previousHeightDiff - heightDiff > 100) {
                    notifyHeightListener(0);
                }
                previousHeightDiff = heightDiff;
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void notifyHeightListener(final int heightDiff) {
        // Cancels any pending report, so only the last value within 200 ms reaches the listener.
        heightHandler.removeCallbacksAndMessages(null);
        heightHandler.postDelayed(() -> {
            if (listener != null) listener.onHeightChanged(heightDiff);
        }, 200);
    }

    public void destroy() {
        heightHandler.removeCallbacksAndMessages(null);
        // Any exception here, such as one from a missing parent, is caught and printed, so dismiss
        // still runs.
        try {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismiss();
    }

    public HeightProvider setHeightListener(HeightListener listener) {
        this.listener = listener;
        return this;
    }

    public interface HeightListener {
        void onHeightChanged(int height);
    }
}
