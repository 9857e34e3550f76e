package com.galsario.streamer.media;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * Puts rendered frames on the encoder's input surface, through an EGL window surface on it.
 */
public class FramePresenter implements SurfaceSink {
    private final GlThread gl;
    private EGLSurface target = EGL14.EGL_NO_SURFACE;

    public FramePresenter(GlThread gl) {
        this.gl = gl;
    }

    @Override
    public void setSurface(final Surface surface) {
        gl.run(new Runnable() {
            @Override
            public void run() {
                if (target != EGL14.EGL_NO_SURFACE) {
                    gl.releaseSurface(target);
                    target = EGL14.EGL_NO_SURFACE;
                }
                if (surface != null) {
                    target = gl.createWindowSurface(surface);
                }
            }
        });
    }

    /**
     * Draws one frame onto the encoder's surface; on the GL thread. False when there is no
     * surface to draw on.
     */
    boolean present(Runnable drawing, long timestampNs) {
        if (target == EGL14.EGL_NO_SURFACE) {
            return false;
        }
        gl.makeCurrent(target);
        drawing.run();
        gl.swap(target, timestampNs);
        return true;
    }
}
