package com.galsario.streamer.addon.remote;

import android.view.Surface;

/** The add-on's screen capture into a surface. */
interface IRemoteVideo {
    void setDisplayProjection(int width, int height);
    void start();
    void stop();
    void setDisplaySurface(in Surface surface);
}
