package com.galsario.streamer.media;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Takes what a video encoder puts out. The buffers are the encoder's: a sink is done with them
 * when a call returns.
 */
public interface EncodedFrameSink {
    void setFormat(MediaFormat format);

    /** Codec configuration, such as AVC's parameter sets. */
    void setCodecData(ByteBuffer data);

    void writeFrame(ByteBuffer data, long presentationTimeUs, boolean isKeyFrame);

    /** The end of the stream. */
    void release();
}
