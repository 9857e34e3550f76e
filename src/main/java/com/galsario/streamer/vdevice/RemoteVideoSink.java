/*
 * Connects encoded video output with native code. The native start and stop callbacks attach and
 * detach this object on the VirtualDeviceListener, and the other callbacks relay control requests
 * to listener methods. The encoder side delivers codec data, format and frames through the
 * EncodedFrameSink methods, which forward buffer ranges and crop sizes to native calls keyed by
 * nativeHandle.
 */
package com.galsario.streamer.vdevice;

import android.media.MediaFormat;

import androidx.annotation.Keep;

import com.galsario.streamer.media.EncodedFrameSink;
import com.galsario.streamer.media.MediaFormatUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RemoteVideoSink extends VideoSource implements EncodedFrameSink {
    public RemoteVideoSink(long handle, VirtualDeviceListener controller) {
        nativeHandle = handle;
        videoController = controller;
    }

    @Keep
    private int start() {
        logger.trace("");
        videoController.attachSource(this);

        return 0;
    }

    @Keep
    private void stop() {
        logger.trace("");
        videoController.detachSource(this);
    }

    /**
     * Each control callback maps to one listener method: pause to onStop, resume to onStart,
     * requestFrame to onPause, configFps to onSizeChanged and requestIDRFrame to onResume.
     */
    @Keep
    private void pause() {
        videoController.onStop();
    }

    @Keep
    private void resume() {
        videoController.onStart();
    }

    @Keep
    private void requestFrame() {
        videoController.onPause();
    }

    @Keep
    private void configFps(int width, int height) {
        videoController.onSizeChanged(width, height);
    }

    @Keep
    private void requestIDRFrame() {
        videoController.onResume();
    }

    @Override
    public void setCodecData(ByteBuffer data) {
        // Passes the unread range as position and remaining count; reading them here does not move
        // the buffer position.
        nativeSetCodecData(nativeHandle, data, data.position(), data.remaining());
    }

    /**
     * Timestamp of the first frame, with -1 meaning no frame yet. It is set once and kept for the
     * object's life, including across stop and start.
     */
    private long baseTimestamp = -1;

    @Override
    public void writeFrame(ByteBuffer data, long timestamp, boolean isKeyframe) {
        if (baseTimestamp < 0) {
            baseTimestamp = timestamp;
        }
        // Timestamps become offsets from the first frame: 5000000 then 5033333 are sent as 0 and
        // 33333.
        nativeWrite(nativeHandle, data, data.position(), data.remaining(), (timestamp - baseTimestamp));
    }

    @Override
    public void setFormat(MediaFormat format) {
        int w = format.getInteger(MediaFormat.KEY_WIDTH);
        int h = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Missing crop keys default to 0.
        int l = MediaFormatUtils.getIntOrDefault(format, "crop-left", 0);
        int t = MediaFormatUtils.getIntOrDefault(format, "crop-top", 0);
        int r = MediaFormatUtils.getIntOrDefault(format, "crop-right", 0);
        int d = MediaFormatUtils.getIntOrDefault(format, "crop-bottom", 0);
        nativeSetVideoSize(nativeHandle, w, h, l, t, r, d);
    }

    @Override
    public void release() {
    }

    /**
     * The sink is this object itself.
     */
    @Override
    public EncodedFrameSink getOutput() {
        return this;
    }

    private final long nativeHandle;
    private final VirtualDeviceListener videoController;
    private static final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    private static native void nativeSetCodecData(long handle, Buffer data, int i, int count);

    private static native void nativeWrite(long handle, Buffer data, int i, int count, long timestamp);

    private static native void nativeSetVideoSize(long handle, int w, int h, int l, int t, int r, int d);

    static { nativeClassInitialize(); }
    private static native void nativeClassInitialize();
}
