/*
 * Turns any uncaught exception into a controlled shutdown: it logs the stack trace, posts a toast
 * on the main thread, finishes each activity it tracks and kills the process. The constructor
 * captures the default handler present at that moment and registers lifecycle callbacks. Only
 * activities created after construction land in activityList; created activities are added and
 * destroyed ones removed, so the list holds those still alive.
 */
package cc.dormerex.senguopfbill.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class RestartUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = RestartUncaughtExceptionHandler.class.getSimpleName();

    public static final int duration = 20 * 1000;

    private List<Activity> activityList = new ArrayList<Activity>();

    private Context mContext;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public RestartUncaughtExceptionHandler(Application context) {
        mContext = context;
        // Captures whatever default handler is set at construction; installing this object as the
        // handler later does not change the saved reference.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        registerActivityListener(context);
    }

    public void uncaughtException(Thread t, Throwable e) {
        // The saved default handler is reached only when handleException reports the exception as
        // not handled.
        if (!handleException(e) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        } else {
            removeAllActivity();
            // Finishing the tracked activities first, then killing the process and exiting with
            // status 1, ends the app instead of letting the crashed thread continue.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * 错误处理
     * @param e 错误
     * @return true handle; otherwise not handled
     */
    private boolean handleException(Throwable e){
        e.printStackTrace();
        // The toast is posted to the main looper because the crashing thread may have no looper of
        // its own.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext,"程序出现异常，即将退出~",Toast.LENGTH_LONG).show());
        return true;
    }

    public void registerActivityListener(Application application){
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                addActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                removeActivity(activity);
            }
        });
    }

    private void addActivity(Activity activity){
        activityList.add(activity);
    }

    private void removeActivity(Activity activity){
        if (activityList.contains(activity)){
            activityList.remove(activity);
        }
    }

    private void removeAllActivity(){
        for (Activity activity : activityList){
            if (activity != null){
                activity.finish();
            }
        }
    }
}
