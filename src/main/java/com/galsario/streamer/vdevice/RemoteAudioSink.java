/*
 * Native code drives the lifecycle through the private realize, start, stop and unrealize
 * callbacks. start hands this sink to the AudioSource, which then pushes format and data back
 * through configure and write into native calls tagged with nativeHandle.
 */
package com.galsario.streamer.vdevice;

import androidx.annotation.Keep;

public final class RemoteAudioSink extends AudioSink {
    public RemoteAudioSink(long handle, AudioSource source) {
        nativeHandle = handle;
        audioSource = source;
    }

    /**
     * Nothing is set up on the Java side, and 0 is returned.
     */
    @Keep
    private int realize() {
        return 0;
    }

    @Keep
    private int start() {
        audioSource.start2(this);
        return 0;
    }

    @Keep
    private void stop() {
        audioSource.stop();
    }

    @Keep
    private void unrealize() {
    }

    @Override
    public void configure(int channelCount, int channelMap, int i, int max) {
        nativeConfigure(nativeHandle, channelCount, channelMap, i, max);
    }

    @Override
    public void write(byte[] data, int size, int flags) {
        nativeWrite(nativeHandle, data, size, flags);
    }

    /**
     * Opaque native handle given at construction and passed unchanged to every native call.
     */
    private final long nativeHandle;
    private final AudioSource audioSource;

    private static native void nativeConfigure(long handle, int channelCount, int channelMap, int i, int j);

    private static native void nativeWrite(long handle, byte[] data, int size, int flags);

    static { nativeClassInitialize(); }
    private static native void nativeClassInitialize();
}
