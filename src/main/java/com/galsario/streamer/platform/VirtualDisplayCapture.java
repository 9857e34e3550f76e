package com.galsario.streamer.platform;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Display;
import android.view.SurfaceHolder;

import com.galsario.streamer.remote.host.CaptureHost;
import com.galsario.streamer.media.SurfaceHolderCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Video capture that creates a display through CaptureHost and binds it to a Surface.
 */
public class VirtualDisplayCapture extends SurfaceHolderCallback {

    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    private final Binder displayOwner = new Binder();
    private final Rect layerRect = new Rect();
    private final Rect displayRect = new Rect();
    private final CaptureHost surfaceControl;
    private IBinder displayToken;
    private final DisplayManager displayManager;

    public VirtualDisplayCapture(Context context, CaptureHost surfaceControl) {
        logger.trace("surfaceControl:{}", surfaceControl);
        this.surfaceControl = surfaceControl;
        this.displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

    }

    /**
     * Returns null until isReady has created a display. Maps the default display's full real size
     * onto the requested size, for example 1080x2340 onto 540x1170.
     */
    @Override
    public Spec createSpec(int minWidth, int minHeight, Handler handler) {
        logger.trace("width:{} height:{}", minWidth, minHeight);
        if (null == displayToken) {
            logger.warn("display token not present");
            return null;
        }

        //get display size
        final Point point = new Point();
        final Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        display.getRealSize(point);

        this.layerRect.set(0, 0, point.x, point.y);
        this.displayRect.set(0, 0, minWidth, minHeight);
        logger.info("display projection: display={}x{} layerStack={}x{}",
                minWidth, minHeight,
                point.x, point.y);
        // A projection failure is only logged, and the spec is still returned.
        try {
            surfaceControl.setDisplayProjection(
                    displayToken, 0,
                    layerRect, displayRect);
        } catch (RemoteException e) {
            logger.warn("error setting display projection\n", e);
        }
        return new Spec(minWidth, minHeight, -1);
    }

    /**
     * Each call creates a new display and overwrites displayToken.
     */
    @Override
    public boolean isReady() {
        logger.trace("");
        try {
            displayToken = surfaceControl.createDisplay("GalsarioStreamer", displayOwner);
            return true;
        } catch (RemoteException e) {
            logger.warn("error creating display\n", e);
            return false;
        }
    }

    /**
     * Clearing the token makes a second release a no-op.
     */
    @Override
    public void onRelease() {
        logger.trace("");
        if (null != displayToken) {
            try {
                surfaceControl.destroyDisplay(displayToken);
            } catch (RemoteException e) {
                logger.warn("error destroying display\n", e);
            }
            displayToken = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        logger.trace("surface:{}", holder);
        // A null holder is ignored.
        if (null == holder) {
            return;
        }
        try {
            surfaceControl.setDisplaySurface(displayToken, holder.getSurface(), 0);
        } catch (RemoteException e) {
            logger.warn("error setting display surface\n", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // nothing
    }
}
