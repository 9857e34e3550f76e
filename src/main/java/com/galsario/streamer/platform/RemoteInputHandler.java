package com.galsario.streamer.platform;

import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galsario.streamer.addon.remote.IRemoteInput;
import com.galsario.streamer.vdevice.EventSink;

/**
 * send input event to remote through {@link IRemoteInput}
 */
public class RemoteInputHandler extends EventSink {
    private final IRemoteInput injector;

    @SuppressWarnings("unused")
    private static final int KIND_MOTION = 0;
    @SuppressWarnings("unused")
    private static final int KIND_KEY = 1;
    @SuppressWarnings("unused")
    private static final int KIND_GENERIC = 2;

    public RemoteInputHandler(IRemoteInput injector) {
        this.injector = injector;
    }

    @Override
    public void sendMotion(MotionEvent e) {
        // RemoteException is swallowed, so an event that fails to inject is dropped without
        // notice.
        try {
            injector.injectInputEvent(e, KIND_MOTION);
        } catch (RemoteException ignore) { }
        // The event is recycled after injection, so callers must not touch it once it is passed
        // here.
        e.recycle();
    }

    @Override
    public void sendKey(KeyEvent e) {
        try {
            injector.injectInputEvent(e, 0);
        } catch (RemoteException ignore) {
        }
    }

    @Override
    public void dispatchMotion(MotionEvent e) {
        try {
            injector.injectInputEvent(e, 0);
        } catch (RemoteException ignore) {
        }
        // Recycled here as in sendMotion, so the caller gives up the event.
        e.recycle();
    }
}
