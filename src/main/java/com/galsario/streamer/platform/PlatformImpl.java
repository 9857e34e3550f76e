package com.galsario.streamer.platform;

import android.graphics.Rect;
import android.media.AudioRecord;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.InputEvent;
import android.view.Surface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import hidden.hardware.input.InputManager;
import hidden.media.AudioSystem;
import hidden.view.SurfaceControl;

/**
 * platform specific action.
 *
 */
public class PlatformImpl extends IDefaultPlatformProvider.Stub {
    /**
     * Every public call catches Throwable and maps failure to a return code or null.
     */
    private static final Logger log = LoggerFactory.getLogger("ST-Platform");
    /**
     * Used only for injecting input events.
     */
    private final InputManager surfaceControl;
    private final PowerManager powerManager;

    public PlatformImpl(InputManager surfaceControl, PowerManager powerManager) {
        this.surfaceControl = surfaceControl;
        this.powerManager = powerManager;
    }

    /**
     * The projection change runs inside a SurfaceControl transaction. The finally block closes it
     * even when the call throws.
     */
    private int setDisplayProjectionInternal(IBinder display, int orientation, Rect layerStackRect, Rect displayRect) throws Throwable {
        SurfaceControl.openTransaction();

        try {
            SurfaceControl.setDisplayProjection(display, orientation, layerStackRect, displayRect);
        } finally {
            SurfaceControl.closeTransaction();
        }
        return 0;
    }

    /**
     * Surface and layer stack are set in one transaction so they take effect together.
     */
    private int setDisplaySurfaceInternal(IBinder display, Surface surface, int layerStack) throws
            Throwable {
        SurfaceControl.openTransaction();

        try {
            SurfaceControl.setDisplaySurface(display, surface);
            SurfaceControl.setDisplayLayerStack(display, layerStack);
        } finally {
            SurfaceControl.closeTransaction();
        }
        return 0;
    }

    /**
     * Asks PowerManager to reboot with the given reason. It returns 0 only if that call returns,
     * and -1 on any throwable.
     */
    @Override
    public int checkPermission(String reason) {
        try {
            powerManager.reboot(reason);
        } catch (Throwable e) {
            log.error("reboot system failed", e);
            return -1;
        }
        return 0;
    }

    @Override
    public int injectInputEvent(InputEvent event, int mode) {
        try {
            // Returns 0 when injected, -2 when the input manager refuses the event, and -1 on an
            // exception.
            final boolean inject = surfaceControl.injectInputEvent(event, mode);
            return inject ? 0 : -2;
        } catch (Throwable e) {
            log.error("injectInputEvent", e);
            return -1;
        }
    }

    @Override
    public int attachSurface(IBinder dpy, Surface surface, int layerStack){
        int rc = -1;
        try {
            rc = setDisplaySurfaceInternal(dpy, surface, layerStack);
        } catch (Throwable e) {
            log.error("setDisplaySurface", e);
        } finally {
            // The surface is released in every case, so callers give up their Surface once it is
            // passed here.
            if (surface != null) {
                surface.release();
            }
        }

        return rc;
    }

    @Override
    public IBinder acquireService(String name, IBinder service) throws RemoteException {
        try {
            // The service argument is not used; the display is created under the given name with
            // the secure flag false.
            return SurfaceControl.createDisplay(name, false);
        } catch (Throwable e) {
            log.error("createDisplay", e);
            return null;
        }
    }

    @Override
    public int releaseBinder(IBinder binder) throws RemoteException {
        try {
            SurfaceControl.destroyDisplay(binder);
            return 0;
        } catch (Throwable e) {
            log.error("destroyDisplay", e);
            return -1;
        }
    }

    @Override
    public int updateViewport(IBinder dpy, int orientation, Rect layerStackRect, Rect displayRect) {
        try {
            // Returns 0 on success and -1 on any throwable.
            return setDisplayProjectionInternal(dpy, orientation, layerStackRect, displayRect);
        } catch (Throwable e) {
            log.error("setDisplayProjection", e);
            return -1;
        }
    }

    @Override
    public IAudioRecord openCaptureSession(int sampleRateInHz, int channelConfig, int audioFormat,
                                       int bufferSizeInBytes) {
        // audio source 8: remote submix
        AudioRecorder audioRecord = new AudioRecorder(8,
                sampleRateInHz, channelConfig, audioFormat,
                bufferSizeInBytes);
        // Returns null instead of a recorder whose calls would fail.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            log.error("unable to initialize AudioRecord");
            return null;
        }

        return audioRecord;
    }

    // Sets the connection state of device 0x80000100 to 1
    @Override
    public int getState() {
        try {
            // Returns the AudioSystem status as is; -1 only when the call throws.
            return AudioSystem.setDeviceConnectionState(0x80000100, 1, "0", null);
        }
        catch (Throwable t) {
            log.error("setDeviceConnectionState", t);
            return -1;
        }
    }

    // Sets the connection state of device 0x80000100 to 0
    @Override
    public int getOrientation() {
        try {
            // Same status mapping as getState, with the state set to 0.
            return AudioSystem.setDeviceConnectionState(0x80000100, 0, "0", null);
        }
        catch (Throwable t) {
            log.error("setDeviceConnectionState", t);
            return -1;
        }
    }
}
