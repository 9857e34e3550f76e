/*
 * Abstract audio target that takes a configure call and data buffers through write.
 */
package com.galsario.streamer.vdevice;

public abstract class AudioSink {
    public abstract void configure(int channelCount, int channelMap, int i, int max);
    public abstract void write(byte[] data, int size, int i);
}
