/*
 * Abstract base with one member, which returns an EncodedFrameSink.
 */
package com.galsario.streamer.vdevice;

import com.galsario.streamer.media.EncodedFrameSink;

public abstract class VideoSource {
    public abstract EncodedFrameSink getOutput();
}
