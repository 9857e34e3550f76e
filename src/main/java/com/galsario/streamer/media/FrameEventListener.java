package com.galsario.streamer.media;

/**
 * Frame-rate flow control between the renderer and the encoder: it counts the frames handed to
 * the encoder and not yet encoded, and tells its callback when none are left, so that the next
 * frame may be drawn.
 */
public class FrameEventListener {

    public interface Callback {
        /** The in-flight count went from previous to now. */
        void onOrientationChanged(int previous, int now);
    }

    private final Callback callback;
    private int inFlight;
    private boolean started;

    public FrameEventListener(Callback callback) {
        this.callback = callback;
    }

    /** The frames handed to the encoder and not yet encoded. */
    public synchronized int a() {
        return inFlight;
    }

    /** Whether encoding has started, so that a pause must stop the encoder. */
    public synchronized boolean b() {
        return started;
    }

    /** Resets the count, as the encoder stops. */
    public synchronized void c() {
        inFlight = 0;
        started = false;
    }

    /** A frame was drawn into the encoder's surface. */
    public synchronized void d() {
        inFlight++;
    }

    public synchronized void onEncodeStart() {
        started = true;
    }

    public void onFrameEncoded() {
        release(false);
    }

    /**
     * The encoder put nothing out for a while: frames it dropped will never come, so they no
     * longer hold the next one back.
     */
    public void onDequeueTimeout() {
        release(true);
    }

    private void release(boolean all) {
        final int previous;
        final int now;
        synchronized (this) {
            previous = inFlight;
            inFlight = all ? 0 : Math.max(0, inFlight - 1);
            now = inFlight;
        }
        if (previous > 0 && now == 0) {
            callback.onOrientationChanged(previous, now);
        }
    }
}
