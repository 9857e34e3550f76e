package com.galsario.streamer.platform;

import android.os.Handler;
import android.os.RemoteException;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.streamer.addon.remote.IRemoteVideo;
import com.galsario.streamer.media.SurfaceHolderCallback;

/**
 * The addon owns the display. This class only forwards size, surface and start/stop over binder.
 */
public class AddonVideoSource extends SurfaceHolderCallback {
    private final Logger log = LoggerFactory.getLogger("ST-Streamer");

    private final IRemoteVideo videoSource;

    public AddonVideoSource(IRemoteVideo source) {
        log.trace("videoSource:{}", source);

        videoSource = source;
    }

    @Override
    public Spec createSpec(int width, int height, Handler worker) {
        log.trace("width:{} height:{}", width, height);
        Spec spec = null;

        // Notify Addon width/height
        try {
            // A failed notification is only logged; the spec is still built with the requested
            // size.
            videoSource.setDisplayProjection(width, height);
        } catch (RemoteException e) {
            log.warn("error setting display projection\n", e);
        }

        int orientation = -1;
        spec = new Spec(width, height, orientation);

        return spec;
    }

    @Override
    public boolean isReady() {
        log.trace("");
        try {
            // Starting the addon's capture is what makes this source ready. It returns false only
            // when the binder call fails.
            videoSource.start();
            return true;
        } catch (RemoteException e) {
            log.warn("error creating display\n", e);
            return false;
        }
    }

    @Override
    public void onRelease() {
        log.trace("");

        try {
            videoSource.stop();
        } catch (RemoteException e) {
            log.warn("error destroying display\n", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        log.trace("holder:{}", holder);
        // A null holder or surface is ignored, so the addon keeps any earlier surface.
        if (null == holder) return;
        Surface surface = holder.getSurface();
        if (null == surface) return;

        try {
            videoSource.setDisplaySurface(holder.getSurface());
        } catch (RemoteException e) {
            log.warn("error setting display surface\n", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Do nothing
    }
}
