package com.galsario.streamer.vdevice;

import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galsario.streamer.platform.IDefaultPlatformProvider;

/**
 * Forwards every event to the remote provider with ACTION_PRESS. RemoteException is swallowed, so
 * a failed call drops the event silently.
 */
public class RemoteEventSink extends EventSink {
    private static final int INJECT_MODE_ASYNC = 0;
    private static final int INJECT_MODE_WAIT_FOR_RESULT = 1;
    private static final int INJECT_MODE_WAIT_FOR_FINISH = 2;
    private final IDefaultPlatformProvider remote;

    public RemoteEventSink(IDefaultPlatformProvider remote) {
        this.remote = remote;
    }

    @Override
    protected void sendMotion(MotionEvent event) {
        try {
            remote.injectInputEvent(event, ACTION_PRESS);
        } catch (RemoteException ignore) {
        }
        // Recycled whether or not the remote call succeeded.
        event.recycle();
    }

    @Override
    protected void sendKey(KeyEvent event) {
        try {
            remote.injectInputEvent(event, ACTION_PRESS);
        } catch (RemoteException ignore) {
        }
    }

    @Override
    protected void dispatchMotion(MotionEvent event) {
        try {
            remote.injectInputEvent(event, ACTION_PRESS);
        } catch (RemoteException ignore) {
        }
        event.recycle();
    }
}
