package com.galsario.streamer.service;

import com.galsario.streamer.StreamerService.ServerStatus;

/**
 * What StreamerService tells its foreground notification, in the service's own terms.
 */
public interface ServiceController {
    /** The service was created: it must go to the foreground. */
    void onStartup();

    /** The service was started again, as by startForegroundService: it must be in the foreground. */
    void onReset();

    void onServerStatus(ServerStatus status);

    void onSessionStart(SessionInfo info);

    void onSessionStop();

    /** The native session was paused. */
    void onSessionPause();

    /** The native session was resumed. */
    void onSessionResume();

    /** The service is being destroyed. */
    void onServiceDestroy();

    void quit(boolean quit, boolean logout);
}
