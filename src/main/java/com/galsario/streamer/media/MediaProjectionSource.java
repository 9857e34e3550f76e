package com.galsario.streamer.media;

import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.SurfaceHolder;

/**
 * Captures the screen through MediaProjection: a virtual display that mirrors it into the
 * holder's surface.
 */
public class MediaProjectionSource extends SurfaceHolderCallback {
    private final MediaProjection projection;
    private int width;
    private int height;
    private Handler handler;
    private VirtualDisplay display;

    public MediaProjectionSource(MediaProjection projection) {
        this.projection = projection;
    }

    @Override
    public Spec createSpec(int width, int height, Handler handler) {
        this.width = width;
        this.height = height;
        this.handler = handler;
        return new Spec(width, height, -1);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        releaseDisplay();
        display = projection.createVirtualDisplay("GalsarioStreamer", width, height,
                Resources.getSystem().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, holder.getSurface(), null, handler);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseDisplay();
    }

    @Override
    public void onRelease() {
        releaseDisplay();
    }

    private void releaseDisplay() {
        if (display != null) {
            display.release();
            display = null;
        }
    }
}
