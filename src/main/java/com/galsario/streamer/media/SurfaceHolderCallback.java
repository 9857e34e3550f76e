package com.galsario.streamer.media;

import android.os.Handler;
import android.view.SurfaceHolder;

/**
 * A capture source that draws the screen into the surface of the holder it is given.
 */
public abstract class SurfaceHolderCallback implements SurfaceHolder.Callback {

    /**
     * The size the source captures at, and its rotation in degrees (-1 when it has none).
     */
    public static class Spec {
        public final int width;
        public final int height;
        public final int density;

        public Spec(int width, int height, int rotation) {
            this.width = width;
            this.height = height;
            this.density = rotation;
        }
    }

    /**
     * The capture spec for a display of the given size, or null when the source can't capture
     * yet.
     */
    public abstract Spec createSpec(int width, int height, Handler handler);

    /** Starts the source; true when it can capture. */
    public boolean isReady() {
        return true;
    }

    public void onRelease() {
    }

    /** Whether the frames come unrotated, so the renderer must rotate them. */
    public boolean isTransparent() {
        return false;
    }

    public boolean supportsRotation() {
        return false;
    }

    public void setHolder(SurfaceHolder holder) {
        holder.addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
}
