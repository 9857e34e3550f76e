package com.galsario.streamer.platform;

import android.os.Handler;
import android.os.RemoteException;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.galsario.streamer.addon.knox.bean.CaptureSession;
import com.galsario.streamer.knox.IKnoxProvider;
import com.galsario.streamer.media.SurfaceHolderCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feeds the holder's surface into a capture session obtained from host. The surface is attached or
 * detached only while both a session and a surface exist.
 */
public class SurfaceCaptureSource extends SurfaceHolderCallback {
    private final Logger    logger = LoggerFactory.getLogger("ST-Streamer");
    private final IKnoxProvider host;
    private CaptureSession session;
    private Surface surface;

    public SurfaceCaptureSource(@NonNull IKnoxProvider host) {
        logger.trace("this:{}", hashCode());
        this.host = host;
    }

    private void stopCapture() {
        logger.trace("");
        // Detaching must happen before session is cleared, because detachSurface does nothing once
        // session is null.
        detachSurface();

        try {
            // Cleared before host.stop, so this object drops its session even if the stop call
            // throws.
            session = null;
            host.stop();
        } catch (RemoteException e) {
            logger.warn("Failed to stop capture\n", e);
        }
    }

    private void detachSurface() {
        logger.trace("");
        if (session != null) {
            if (surface != null) {
                try {
                    host.detachSurface(surface);
                } catch (RemoteException e) {
                    logger.warn("Failed to detach surface\n", e);
                }
            }
        }
    }

    private void attachSurface() {
        logger.trace("");
        if (session != null) {
            if (surface != null) {
                try {
                    host.attachSurface(surface);
                } catch (RemoteException e) {
                    logger.warn("Failed to attach surface\n", e);
                }
            }
        }
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public Spec createSpec(int width, int height, Handler handler) {
        // Until isReady has obtained a session there are no dimensions to report.
        if (session == null) {
            return null;
        }
        logger.trace("this:{} width:{} height:{}", hashCode(), width, height);

        // The spec uses the session's size and rotation; the width and height passed in are only
        // logged.
        return new Spec(session.width, session.height, session.rotation);
    }

    @Override
    public boolean supportsRotation() {
        try {
            return host.isActive();
        } catch (RemoteException e) {
            // If the query fails, the base class decides.
            logger.error("Failed to get injection mode\n", e);
            return super.supportsRotation();
        }
    }

    @Override
    public boolean isReady() {
        logger.trace("this:{}", hashCode());

        try {
            // Each call starts a new capture and replaces session. A null session from host means
            // not ready.
            session = host.startCapture(0, 0);
            return (session != null);
        } catch (RemoteException e) {
            logger.warn("Failed to start capture\n", e);
            return false;
        }
    }

    @Override
    public void onRelease() {
        logger.trace("this:{}", hashCode());
        stopCapture();
    }

    @Override
    protected void finalize() throws Throwable {
        logger.trace("this:{}", hashCode());
        // Releases the capture even if onRelease was never called. If it was, stopCapture runs a
        // second time.
        stopCapture();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        logger.trace("this:{} surface:{}", hashCode(), holder.getSurface());
        surface = holder.getSurface();
        // Attaches only if isReady already produced a session; otherwise the surface is just
        // stored.
        attachSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        logger.trace("this:{} surface:{}", hashCode(), holder.getSurface());

        // Detach before clearing the reference, because detachSurface needs the surface.
        detachSurface();
        this.surface = null;
    }
}
