package com.galsario.streamer.media;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.concurrent.FutureTask;

/**
 * An OpenGL ES 2 context that lives on one looper's thread; all GL work is run there.
 * The constructor throws when EGL can't be set up, so the caller can do without GL.
 */
public class GlThread {
    private final Handler handler;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;
    private EGLSurface idleSurface = EGL14.EGL_NO_SURFACE;

    public GlThread(Looper looper) {
        handler = new Handler(looper);
        run(new Runnable() {
            @Override
            public void run() {
                setUp();
            }
        });
    }

    private void setUp() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new IllegalStateException("no EGL display");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IllegalStateException("no recordable EGL config");
        }
        config = configs[0];
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw new IllegalStateException("unable to create an EGL context");
        }
        idleSurface = EGL14.eglCreatePbufferSurface(display, config,
                new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        makeCurrent(idleSurface);
    }

    /** Runs the work on the GL thread and waits for it; its exception is thrown here. */
    public void run(Runnable work) {
        if (Looper.myLooper() == handler.getLooper()) {
            work.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(work, null);
        handler.post(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /** A window surface on the given surface; call on the GL thread. */
    EGLSurface createWindowSurface(Surface surface) {
        return EGL14.eglCreateWindowSurface(display, config, surface, new int[] {EGL14.EGL_NONE}, 0);
    }

    void releaseSurface(EGLSurface surface) {
        makeCurrent(idleSurface);
        EGL14.eglDestroySurface(display, surface);
    }

    void makeCurrent(EGLSurface surface) {
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    void swap(EGLSurface surface, long timestampNs) {
        EGLExt.eglPresentationTimeANDROID(display, surface, timestampNs);
        EGL14.eglSwapBuffers(display, surface);
    }

    public void close() {
        run(new Runnable() {
            @Override
            public void run() {
                if (display == EGL14.EGL_NO_DISPLAY) {
                    return;
                }
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, idleSurface);
                EGL14.eglDestroyContext(display, context);
                EGL14.eglTerminate(display);
                display = EGL14.EGL_NO_DISPLAY;
            }
        });
    }
}
