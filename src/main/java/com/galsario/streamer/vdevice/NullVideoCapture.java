package com.galsario.streamer.vdevice;

/**
 * The mirror used when no provider can capture the screen: it takes every call and shows
 * nothing.
 */
public class NullVideoCapture implements VirtualDeviceListener {
    @Override
    public void attachSource(VideoSource videoSource) {
    }

    @Override
    public void detachSource(VideoSource videoSource) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onSizeChanged(int width, int height) {
    }

    @Override
    public void setSizeListener(SizeListener listener) {
    }
}
