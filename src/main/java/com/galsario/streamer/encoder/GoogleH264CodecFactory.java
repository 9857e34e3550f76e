/*
 * Creates the platform's software H.264 encoder by its exact name, rather than any AVC encoder.
 */
package com.galsario.streamer.encoder;

import android.media.MediaCodec;

import java.io.IOException;

public class GoogleH264CodecFactory implements CodecFactory {
    @Override
    public MediaCodec createCodec() throws IOException {
        return MediaCodec.createByCodecName("OMX.google.h264.encoder");
    }
}
