/*
 * Builds the single notification that the foreground service shows, reached through a lazily
 * created singleton. init stores the context and listener and creates the notification channel on
 * Android O and later. It then builds a notification with the app logo that opens MainActivity
 * when tapped, and calls the listener synchronously. getNotification returns null until init has
 * run.
 */
package cc.dormerex.senguopfbill.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import cc.dormerex.senguopfbill.MainActivity;
import cc.dormerex.senguopfbill.R;

public class NotificationHelper {

    private Context mContext;
    private NotificationManager mNotificationManager;
    private NotificationHelperListener mListener;
    private Notification mNotification;

    public static final String CHANNEL_ID = "channel_id_audio";
    public static final String CHANNEL_NAME = "channel_name_audio";
    /**
     * startForeground rejects an id of 0, so this id must stay non-zero.
     */
    public static final int NOTIFICATION_ID = 0x111;


    public interface NotificationHelperListener{
        void onNotificationInit();
    }

    /**
     * The holder class defers creating the instance until getInstance is first called, and class
     * initialization makes that creation happen once.
     */
    private static class SINGLETON {
        private static NotificationHelper INSTANCE = new NotificationHelper();
    }

    public static NotificationHelper getInstance() {
        return SINGLETON.INSTANCE;
    }

    public void init(Context context, NotificationHelperListener listener){
        this.mListener = listener;
        this.mContext = context;
        initNotification();
        if (mListener != null){
            mListener.onNotificationInit();
        }
    }

    private void initNotification(){
        mNotificationManager =  (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Creating a channel whose id already exists does not change its importance, so
            // repeated init calls keep the first importance setting.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,CHANNEL_NAME,NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(false);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(mContext, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(mContext,0,intent,0);
        mNotification = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setContentIntent(pi)
                .setSmallIcon(R.mipmap.logo)
                .build();
    }

    public Notification getNotification(){
        return mNotification;
    }
}
