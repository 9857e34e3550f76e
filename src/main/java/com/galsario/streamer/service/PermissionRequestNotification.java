package com.galsario.streamer.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galsario.streamer.MainActivity;
import com.galsario.streamer.StreamerService;
import com.galsario.streamer.wavelink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Heads-up request for connection permission, posted under notify_id_session_request so that show
 * and cancel address the same notification.
 */
public class PermissionRequestNotification {
    private static final Logger log = LoggerFactory.getLogger("ST-Streamer");

    private final Context context;
    private final NotificationManagerCompat notificationManager;
    private final NotificationCompat.Builder builder;

    /**
     * The builder is configured once here. Each showNotification builds from it again, so the
     * countdown text stays fixed at 15.
     */
    public PermissionRequestNotification(@androidx.annotation.NonNull Context context, @androidx.annotation.NonNull String CHANNEL_ID) {
        this.context = context;
        notificationManager = NotificationManagerCompat.from(context);
        builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.conn_perm_request_title))
                .setContentText(context.getString(R.string.conn_perm_request_content_new, context.getString(R.string.conn_perm_request_content_nouser)))
                .setSmallIcon(R.drawable.ic_notify);
        builder.setSubText(context.getString(R.string.conn_perm_request_countdown, 15));
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        builder.setPriority(2);
        builder.setCategory("call");
        builder.setUsesChronometer(true);
        builder.setTimeoutAfter(14000L);
        // each response uses its own request code so the PendingIntents keep their own extras
        {
            // Tapping the notification body answers with ack 10; accept sends 9 and deny sends 0.
            PendingIntent response = PendingIntent.getService(context, 10, new Intent(context, StreamerService.class)
                    .setAction("com.galsario.streamer.action.PERMISSION_RESPONSE")
                    .putExtra("com.galsario.streamer.PERMISSION_ACK", 10),
                    0);
            builder.setDeleteIntent(response);
        }
        {
            // Request code 0 here does not clash with the deny action, because this is an activity
            // PendingIntent and that one is a service PendingIntent.
            PendingIntent main = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class)
                            .setAction(Intent.ACTION_VIEW)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    0);
            builder.setFullScreenIntent(main, true);
        }

        builder.setVisibility(1);
        builder.addAction(R.drawable.ic_accept_24dp, context.getString(R.string.conn_perm_request_accept_btn), PendingIntent.getService(context, 9, new Intent(context, StreamerService.class)
                                .setAction("com.galsario.streamer.action.PERMISSION_RESPONSE")
                                .putExtra("com.galsario.streamer.PERMISSION_ACK", 9),
                0));

        builder.addAction(R.drawable.ic_reject_24dp, context.getString(R.string.conn_perm_request_deny_btn), PendingIntent.getService(context, 0, new Intent(context, StreamerService.class)
                        .setAction("com.galsario.streamer.action.PERMISSION_RESPONSE")
                        .putExtra("com.galsario.streamer.PERMISSION_ACK", 0),
                0));

    }

    public PermissionRequestNotification cancelNotification() {
        log.trace("this:{}", this);
        notificationManager.cancel(
                R.id.notify_id_session_request
        );
        // Below Android O, cancelling also sends ack 10 to StreamerService, the same answer as
        // tapping the notification body.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, StreamerService.class)
                    .setAction("com.galsario.streamer.action.PERMISSION_RESPONSE")
                    .putExtra("com.galsario.streamer.PERMISSION_ACK", 10);
            context.startService(intent);
        }
        return this;
    }

    public PermissionRequestNotification showNotification() {
        // Reuses the same id, so repeated calls update one notification instead of stacking new
        // ones.
        notificationManager.notify(R.id.notify_id_session_request, builder.build());
        return this;
    }

}
