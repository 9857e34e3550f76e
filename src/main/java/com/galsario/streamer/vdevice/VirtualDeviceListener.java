/*
 * Callbacks for attaching and detaching video sources, for start, stop, pause and resume, and for
 * size changes; SizeListener receives a normal and a rotated size.
 */
package com.galsario.streamer.vdevice;

import android.graphics.Point;

public interface VirtualDeviceListener {
    void attachSource(VideoSource videoSource);

    void detachSource(VideoSource videoSource);

    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void onSizeChanged(int width, int height);

    void setSizeListener(SizeListener listener);

    public static interface SizeListener {
        public void onSizeChanged(Point normal, Point rotate);
    }
}
