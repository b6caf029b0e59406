/*
 * Wraps one StartActivityForResult registration on an activity and forwards each result to
 * whichever listener was passed to the most recent launch call.
 */
package cc.dormerex.lib_utils.launch;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

public class LauncherUtils {
    private AppCompatActivity mActivity;
    private ActivityResultLauncher activityLauncher;
    private ActivityResultListener activityResultListener;

    public LauncherUtils(AppCompatActivity activity) {
        this.mActivity = activity;
        // The registration happens in the constructor, so AndroidX requires this object to be
        // created before the activity reaches STARTED.
        activityLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (activityResultListener != null) {
                            activityResultListener.onActivityResult(result);
                        }
                    }
                }
        );
    }

    public void launch(Intent data, ActivityResultListener activityResultListener) {
        // There is a single listener slot. A second launch before a result arrives replaces the
        // listener, so that result is delivered to the newer one.
        this.activityResultListener = activityResultListener;
        activityLauncher.launch(data);
    }

    public void launch(Intent data) {
        // With a null listener the result is still received but dropped.
        launch(data, null);
    }

    public interface ActivityResultListener {
        public void onActivityResult(ActivityResult result);
    }
}
