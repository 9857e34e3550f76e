package com.galsario.streamer.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.galsario.streamer.StreamerService;
import com.galsario.streamer.resources.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one foreground notification in sync with login and session state. Every variant goes
 * through startForeground with the same id, so each call replaces the one already shown.
 */
public abstract class ServiceNotifier implements ServiceCallback, ServiceController {
    private final Logger log = LoggerFactory.getLogger("ST-Streamer");

    private boolean loggedIn = false;
    private boolean busy = false;

    protected final Service service;

    private Notification busyNotification;
    private Notification idleNotification;
    private Notification loginNotification;
    private Notification pauseNotification;
    private Notification shownNotification;

    private final PendingIntent defaultIntent;
    private final PendingIntent pauseIntent;
    private final PendingIntent resumeIntent;

    public ServiceNotifier(Service owner) {
        service = owner;

        final Intent defaultIent = StreamerService.createCloseIntent(service);
        final Intent pauseIent = new Intent
                (service, StreamerService.class).setAction("com.galsario.streamer.action.PAUSE");
        final Intent resumeIent = new Intent
                (service, StreamerService.class).setAction("com.galsario.streamer.action.RESUME");

        // All three use request code 0 and no flags. Pause and resume stay distinct PendingIntents
        // only because their actions differ; extras alone would not tell them apart.
        defaultIntent = PendingIntent
                .getService(service, 0, defaultIent, 0);
        pauseIntent = PendingIntent
                .getService(service, 0, pauseIent, 0);
        resumeIntent = PendingIntent
                .getService(service, 0, resumeIent, 0);
    }

    protected abstract NotificationCompat.Builder buildIdleNotification(Context context);
    protected abstract NotificationCompat.Builder buildLoginNotification(Context context);
    protected abstract NotificationCompat.Builder buildBusyNotification(Context context);
    protected abstract NotificationCompat.Builder buildPauseNotification(Context context);

    private void showNotification(Notification notification) {
        shownNotification = notification;
        service.startForeground(R.id.notify_id_foreground, notification);
    }

    // ServiceController, by what each service event means for the notification

    @Override
    public void onStartup() {
        onStart();
    }

    @Override
    public void onReset() {
        if (shownNotification != null) {
            showNotification(shownNotification);
        } else {
            onStart();
        }
    }

    @Override
    public void onServerStatus(StreamerService.ServerStatus status) {
        switch (status) {
            case STATUS_SERVER_STARTED:
                onSuccess();
                break;
            case STATUS_SERVER_STOPPING:
            case STATUS_SERVER_STOP:
            case STATUS_SERVER_QUIT:
                onError();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSessionStart(SessionInfo info) {
        onUpdate(info);
    }

    @Override
    public void onSessionStop() {
        onRetry();
    }

    @Override
    public void onSessionPause() {
        onFinish();
    }

    @Override
    public void onSessionResume() {
        onStop();
    }

    @Override
    public void onServiceDestroy() {
        onCancel();
    }

    @Override
    public void quit(boolean quit, boolean logout) {
        if (quit) {
            onCancel();
        }
    }

    // callback from service

    @Override
    public void onStart() {
        // Every variant is built once here and reused by each later state change. After onCancel
        // nulls them, the null checks below make state changes show nothing until the next
        // onStart.
        loginNotification = buildLoginNotification(service).build();
        idleNotification  = buildIdleNotification(service).build();
        busyNotification  = buildBusyNotification(service).build();
        pauseNotification  = buildPauseNotification(service).build();

        showNotification(loginNotification);
    }

    @Override
    public void onStop() {
        // Shows the busy notification again but leaves busy set. The flag changes only in
        // onUpdate, onRetry, onError and onCancel.
        if (busy && busyNotification != null) {
            showNotification(busyNotification);
            log.debug("BUSY");
        }
    }

    @Override
    public void onCancel() {
        loggedIn = false;
        busy = false;

        // true also removes the notification. The built variants are dropped so that a later
        // onStart rebuilds them.
        service.stopForeground(true);
        shownNotification = null;

        loginNotification = null;
        idleNotification  = null;
        busyNotification  = null;
        pauseNotification = null;
    }

    @Override
    public void onFinish() {
        if (busy && pauseNotification != null) {
            showNotification(pauseNotification);
            log.debug("PAUSE");
        }
    }

    @Override
    public void onUpdate(SessionInfo sessionInfo) {
        // Only the idle-to-busy edge shows anything, so repeated updates during one session are
        // ignored.
        if (!busy) {
            busy = true;

            if (busyNotification != null) {
                showNotification(busyNotification);
                log.debug("BUSY");
            }
        }
    }

    @Override
    public void onRetry() {
        if (busy) {
            busy = false;

            if (idleNotification != null) {
                showNotification(idleNotification);
                log.debug("IDLE");
            }
        }
    }

    @Override
    public void onSuccess() {
        if (!loggedIn) {
            loggedIn = true;

            if (idleNotification != null) {
                showNotification(idleNotification);
                log.debug("IDLE");
            }
        }
    }

    @Override
    public void onError() {
        // Logging out also clears busy, so the next onUpdate shows the busy notification again.
        if (loggedIn) {
            loggedIn = false;
            busy = false;

            if (loginNotification != null) {
                showNotification(loginNotification);
                log.debug("LOGOUT");
            }
        }
    }

    // utility functions

    protected void addDefaultAction(NotificationCompat.Builder builder, int icon, String title) {
        builder.addAction(icon, title, defaultIntent);
    }

    protected void addPauseAction(NotificationCompat.Builder builder, int icon, String title) {
        builder.addAction(icon, title, pauseIntent);
    }

    protected void addResumeAction(NotificationCompat.Builder builder, int icon, String title) {
        builder.addAction(icon, title, resumeIntent);
    }
}
