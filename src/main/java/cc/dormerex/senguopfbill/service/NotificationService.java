/*
 * Keeps the app alive as a foreground service with a notification that opens MainActivity.
 * startNotificationService records the caller's context in a static field and sends ACTION_START.
 * onStartCommand then hands the service itself, as both context and listener, to the
 * NotificationHelper singleton. That singleton's init builds the notification and calls
 * onNotificationInit back before returning, so getNotification there is already non-null.
 */
package cc.dormerex.senguopfbill.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cc.dormerex.senguopfbill.view.NotificationHelper;

public class NotificationService extends Service implements NotificationHelper.NotificationHelperListener {

    private static String ACTION_START = "ACTION_START";
    public static Context mContext;

    public NotificationService() {
    }

    public static void startNotificationService(Context mContext){
        NotificationService.mContext = mContext;
        Intent intent = new Intent(mContext, NotificationService.class);
        intent.setAction(ACTION_START);
        mContext.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service, so clients cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed delivers a null intent and no mContext.
        if (intent == null || ACTION_START.equals(intent.getAction())) {
            NotificationHelper.getInstance().init(this,this);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onNotificationInit() {
        startForeground(NotificationHelper.NOTIFICATION_ID, NotificationHelper.getInstance().getNotification());
    }
}
