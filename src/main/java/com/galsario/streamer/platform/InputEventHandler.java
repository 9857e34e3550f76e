package com.galsario.streamer.platform;

import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galsario.streamer.remote.host.InputService;
import com.galsario.streamer.vdevice.EventSink;

/**
 * Passes input events to an InputService.
 */
public class InputEventHandler extends EventSink {

    private static final int KIND_FIRST = 0;
    private static final int KIND_SECOND = 1;
    private static final int KIND_THIRD = 2;

    private final InputService inputService;

    public InputEventHandler(InputService service) {
        this.inputService = service;
    }

    /**
     * Remote failures drop the event silently. The motion event is recycled afterwards, so callers
     * must not reuse it.
     */
    @Override
    public void sendMotion(MotionEvent motionEvent) {
        try {
            inputService.injectInputEvent(motionEvent, KIND_FIRST);
        } catch (RemoteException re) {
        }
        motionEvent.recycle();
    }

    /**
     * Key events are not recycled, unlike motion events.
     */
    @Override
    public void sendKey(KeyEvent keyEvent) {
        try {
            inputService.injectInputEvent(keyEvent, KIND_FIRST);
        } catch (RemoteException re) {
        }
    }

    @Override
    public void dispatchMotion(MotionEvent motionEvent) {
        try {
            inputService.injectInputEvent(motionEvent, KIND_FIRST);
        } catch (RemoteException re) {
        }
        motionEvent.recycle();
    }

}
