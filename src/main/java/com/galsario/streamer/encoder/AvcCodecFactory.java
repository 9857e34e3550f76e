/*
 * Creates an encoder for the "video/avc" (H.264) MIME type and lets the platform choose which one.
 */
package com.galsario.streamer.encoder;

import android.media.MediaCodec;

import java.io.IOException;

public class AvcCodecFactory implements CodecFactory {
    @Override
    public MediaCodec createCodec() throws IOException {
        return MediaCodec.createEncoderByType("video/avc");
    }
}
