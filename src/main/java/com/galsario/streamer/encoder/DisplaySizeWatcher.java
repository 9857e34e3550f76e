/*
 * Reports the default display's real size and rotation to a DisplayChangeListener, but only when
 * one of the three values differs from the last report. start resets the cached values and
 * registers for DisplayManager callbacks on the given Handler. stop unregisters and clears the
 * listening flag, so any callback that arrives later is ignored. postUpdate runs the same check on
 * a handler, so a caller can get the current state without waiting for a system change.
 */
package com.galsario.streamer.encoder;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.view.Display;

public class DisplaySizeWatcher implements DisplayManager.DisplayListener {
    private final DisplayManager displayManager;
    private final Display display;
    private final DisplayChangeListener listener;
    private boolean listening;
    private int lastWidth;
    private int lastHeight;
    private int lastRotation;

    public DisplaySizeWatcher(Context context, DisplayChangeListener listener) {
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Id 0 is Display.DEFAULT_DISPLAY, the same display that onDisplayChanged filters for.
        display = displayManager.getDisplay(0);
        this.listener = listener;
    }

    private void dispatchChange() {
        // Passing the default id lets the forced check through the id filter; it is still dropped
        // when not listening.
        onDisplayChanged(Display.DEFAULT_DISPLAY);
    }

    public Point getRealSize() {
        final Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    public int getRotation() {
        return display.getRotation();
    }

    public void postUpdate(final Handler handler) {
        handler.post(() -> dispatchChange());
    }

    public void start(Handler handler) {
        listening = true;
        // Zeroing the cache makes the first check after start report, unless the display reads as
        // 0x0 with rotation 0.
        lastWidth = 0;
        lastHeight = 0;
        lastRotation = 0;
        displayManager.registerDisplayListener(this, handler);
    }

    public void stop() {
        displayManager.unregisterDisplayListener(this);
        listening = false;
    }

    @Override
    public void onDisplayChanged(int displayId) {
        if (!listening) {
            return;
        }

        if (displayId != Display.DEFAULT_DISPLAY) {
            return;
        }

        Point size = new Point();

        try {
            display.getRealSize(size);
        } catch (Throwable t) {
            display.getSize(size);
        }

        int rotation = display.getRotation();

        if (lastWidth == size.x && lastHeight == size.y && rotation == lastRotation) {
            return;
        }

        lastWidth = size.x;
        lastHeight = size.y;
        lastRotation = rotation;
        listener.onChanged(lastWidth, lastHeight, lastRotation);
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    public interface DisplayChangeListener {
        void onChanged(int width, int height, int rotation);
    }
}
