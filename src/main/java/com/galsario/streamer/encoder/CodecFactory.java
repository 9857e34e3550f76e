/*
 * Returns a new MediaCodec; each implementation decides which encoder is created.
 */
package com.galsario.streamer.encoder;

import android.media.MediaCodec;

import java.io.IOException;

public interface CodecFactory {
    MediaCodec createCodec() throws IOException;
}
