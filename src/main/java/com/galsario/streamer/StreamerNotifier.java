/*
 * Supplies the service's ongoing notifications and a connection toast by overriding
 * ServiceNotifier's per-state builders. The constructor prepares two PendingIntents and, on
 * Android O and later, the low-importance channel that every notification uses. buildNotification
 * gives each state the same ongoing base. A static lite mode, shared by all instances, removes the
 * tap action from that base.
 */
package com.galsario.streamer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.galsario.streamer.oobe.FirstActivity;
import com.galsario.streamer.service.ServiceNotifier;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.ui.DefaultUiProvider;
import com.galsario.streamer.wavelink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamerNotifier extends ServiceNotifier {

    /**
     * The same id is used to create the channel and in every builder; on Android O and later a
     * notification posted to a channel that was never created is not shown.
     */
    private final static String CHANNEL_ID = "CH1";

    private final static Logger LOG = LoggerFactory.getLogger("ST-Streamer");

    private final  PendingIntent  activityIntent;
    private final  PendingIntent  mainIntent;

    /**
     * Static, so setLiteMode affects every instance and every notification built afterwards.
     */
    private static boolean liteMode = false;

    public StreamerNotifier(Service service) {
        super(service);

        // NEW_TASK is required because the activity is started from a Service context; CLEAR_TOP
        // brings an existing instance forward by finishing the activities above it.
        Intent intent = new Intent(service, DefaultUiProvider.getInstance().getMainActivityClass());
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A copy of the same intent, retargeted to FirstActivity; both PendingIntents use request
        // code 0, but their components differ, so the system keeps them distinct.
        activityIntent = PendingIntent.getActivity(service, 0,new Intent(intent).setClass(service, FirstActivity.class), 0);
        mainIntent     = PendingIntent.getActivity(service, 0,intent, 0);

        // Notification channels exist only from Android O; on older versions the channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(CHANNEL_ID,
                            service.getResources().getString(R.string.app_title),
                            NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = service.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }

    public static void setLiteMode(boolean lite) {
        // Logs only when the value actually changes.
        if (liteMode != lite) {
            liteMode = lite;
            LOG.info("Notifier lite mode:{}", liteMode);
        }
    }

    @Override
    public void onUpdate(SessionInfo state) {
        // After the base handling, a "connected" toast is shown on every update; a null or empty
        // peer name is replaced by the generic unknown-device string.
        super.onUpdate(state);

        String peerName = state.peerName;
        if (TextUtils.isEmpty(peerName)) {
            peerName = service.getString(R.string.main_unknown_device_name);
        }

        String text = service.getString(R.string.main_toast_connected, peerName);
        Toast.makeText(service, text, Toast.LENGTH_SHORT).show();
    }

    private NotificationCompat.Builder buildNotification(Context context, PendingIntent clickIntent) {
        // Ongoing, so the user cannot swipe it away; when is set to 0, and priority -1 is
        // PRIORITY_LOW.
        NotificationCompat.Builder ret = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setOngoing(true)
                .setWhen(0L)
                .setPriority(-1)
                .setContentTitle(context.getString(R.string.app_name))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));

        // In lite mode no content intent is set, so tapping the notification does nothing.
        if (!liteMode)
            ret.setContentIntent(clickIntent);

        return ret;
    }

    @Override
    protected NotificationCompat.Builder buildLoginNotification(Context context) {
        // The login-state notification opens FirstActivity, while the pause, idle and busy
        // notifications open the main activity.
        NotificationCompat.Builder notify = buildNotification(context, activityIntent);
        notify.setContentText(context.getString(R.string.notify_logout));
        notify.setSmallIcon(R.drawable.ic_notify);

        return notify;
    }

    @Override
    protected NotificationCompat.Builder buildPauseNotification(Context context) {
        // Pause reuses the busy text but keeps the normal small icon; only buildBusyNotification
        // uses ic_notify_busy.
        NotificationCompat.Builder notify = buildNotification(context, mainIntent);
        notify.setContentText(context.getString(R.string.notify_busy));
        notify.setSmallIcon(R.drawable.ic_notify);

        return notify;
    }

    @Override
    protected NotificationCompat.Builder buildIdleNotification(Context context) {
        NotificationCompat.Builder notify = buildNotification(context, mainIntent);
        notify.setContentText(context.getString(R.string.notify_idle));
        notify.setSmallIcon(R.drawable.ic_notify);

        return notify;
    }

    @Override
    protected NotificationCompat.Builder buildBusyNotification(Context context) {
        NotificationCompat.Builder notify = buildNotification(context, mainIntent);
        notify.setContentText(context.getString(R.string.notify_busy));
        notify.setSmallIcon(R.drawable.ic_notify_busy);

        return notify;
    }

}
