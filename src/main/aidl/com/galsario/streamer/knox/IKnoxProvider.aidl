package com.galsario.streamer.knox;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import com.galsario.streamer.addon.knox.bean.CaptureSession;

/** The Knox add-on's device access: screen capture, input and reboot. */
interface IKnoxProvider {
    Intent getIntent();
    boolean isActive();
    void reboot(String reason);
    CaptureSession startCapture(int width, int height);
    void attachSurface(in Surface surface);
    void detachSurface(in Surface surface);
    void stop();
    void dispatchTouchEvent(in MotionEvent event, boolean sync);
    void dispatchKeyEvent(in KeyEvent event, boolean sync);
}
