package com.galsario.streamer.media;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A SurfaceHolder for a surface that is not on screen: whoever owns the surface hands it in with
 * setSurface, and the callbacks hear of it on the handler's thread.
 */
public class HandlerSurfaceHolder implements SurfaceHolder, SurfaceSink {
    private final Handler handler;
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private volatile Surface surface;

    public HandlerSurfaceHolder(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void setSurface(final Surface newSurface) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (surface != null) {
                    for (Callback callback : callbacks) {
                        callback.surfaceDestroyed(HandlerSurfaceHolder.this);
                    }
                }
                surface = newSurface;
                if (newSurface != null) {
                    for (Callback callback : callbacks) {
                        callback.surfaceCreated(HandlerSurfaceHolder.this);
                    }
                }
            }
        });
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    /** Nothing draws on this surface with a Canvas. */
    @Override
    public Canvas lockCanvas() {
        return null;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return null;
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect();
    }
}
