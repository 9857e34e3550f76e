/*
 * Abstract audio producer that start2 links to a sink and stop ends.
 */
package com.galsario.streamer.vdevice;

public abstract class AudioSource {
    public abstract void start2(AudioSink sink);

    public abstract void stop();
}
