/*
 * Encodes frames drawn into an input Surface as H.264 and hands the output to an EncodedFrameSink.
 * configure creates the codec through the CodecFactory and picks a bit rate from the quality and
 * pixel count. On API 21 and later it clamps the bit rate, frame rate and level to the codec's
 * capabilities, then configures the codec for Surface input. startEncoding creates the Surface,
 * gives it to the SurfaceSink and starts the codec and an output thread, which drains encoded
 * buffers into the sink until end of stream or interrupt. stopEncoding undoes these steps in
 * reverse order. Quality is read in configure, and the listeners and timeout when encoding starts,
 * so they must be set before those calls.
 */
package com.galsario.streamer.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import com.galsario.streamer.media.EncodedFrameSink;
import com.galsario.streamer.media.FrameEventListener;
import com.galsario.streamer.media.SurfaceSink;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(19)
public class VideoEncoder {
    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");
    private static final String MIME = "video/avc";
    private MediaCodec codec;
    private Surface inputSurface;
    private Quality quality = Quality.HIGH;
    /**
     * A negative timeout makes dequeueOutputBuffer wait without limit, so until setFrameListener
     * sets a timeout, onDequeueTimeout never fires and the output thread leaves its loop only at
     * end of stream or on an error.
     */
    private long dequeueTimeoutUs = -1;
    private OutputThread outputThread;
    private EncodedFrameSink output;
    private FrameEventListener frameListener;
    private SurfaceSink surfaceListener;
    private final CodecFactory codecFactory;

    public VideoEncoder(CodecFactory codecFactory) {
        this.codecFactory = codecFactory;
    }

    public void configure(EncodedFrameSink output, int width, int height, int frameRate) {
        logger.info("width:{} height:{} frameRate:{}", width, height, frameRate);
        this.output = output;

        try {
            codec = codecFactory.createCodec();
            logger.info("Choose codec:{}", codec.getName());
        } catch (IOException e) {
            logger.error("Failed to create encoder\n", e);
            // On failure codec keeps its earlier value, which is null on a first call, and nothing
            // is configured.
            return;
        }

        Resolution res = Resolution.RES_720P;
        // The pixel count picks the tier: 1280x720 is 921,600, not above 960x960, so it stays
        // 720P; 1920x1080 is 2,073,600, which gives 1080P; anything above 1920x1088 gives 2160P.
        if (width * height > 960 * 960) {
            res = Resolution.RES_1080P;
        }
        if (width * height > 1920 * 1088) {
            res = Resolution.RES_2160P;
        }
        // HIGH gives 4, 10 or 50 Mbps and LOW gives 2, 5 or 25 Mbps for 720P, 1080P and 2160P.
        int bitRate = 4000000;
        switch (quality) {
            case HIGH:
                switch (res) {
                    case RES_1080P:
                        bitRate = 10000000;
                        break;
                    case RES_2160P:
                        bitRate = 50000000;
                        break;
                }
                break;
            case LOW:
                switch (res) {
                    case RES_720P:
                        bitRate = 2000000;
                        break;
                    case RES_1080P:
                        bitRate = 5000000;
                        break;
                    case RES_2160P:
                        bitRate = 25000000;
                        break;
                }
                break;
            default:
        }

        // 2048 is the value of CodecProfileLevel.AVCLevel4; it is used unless the codec reports a
        // lower maximum for the Baseline profile.
        int level = 1024 * 2;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                MediaCodecInfo codecInfo = codec.getCodecInfo();
                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME);

                MediaCodecInfo.VideoCapabilities videoCaps = capabilities.getVideoCapabilities();
                MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
                // Clamps the bit rate to the codec's maximum and the frame rate to the highest
                // rate the codec allows at this size.
                bitRate = Math.min(bitRate, videoCaps.getBitrateRange().getUpper());
                frameRate = Math.min(frameRate, videoCaps.getSupportedFrameRatesFor(width, height).getUpper().intValue());

                StringBuilder sb = new StringBuilder();
                sb.append(" name=<").append(codecInfo.getName()).append("> ");
                sb.append(" width=<").append(videoCaps.getSupportedWidths()).append("> ");
                sb.append(" heights=<").append(videoCaps.getSupportedHeights()).append("> ");
                sb.append(" frameRates=<").append(videoCaps.getSupportedFrameRatesFor(width, height)).append("> ");
                sb.append(" alignment=<")
                        .append(videoCaps.getWidthAlignment()).append("x").append(videoCaps.getHeightAlignment())
                        .append("> ");
                sb.append(" bitrate=<").append(videoCaps.getBitrateRange()).append("> ");

                int maxLevel = 0;
                if (profileLevels != null && profileLevels.length != 0) {
                    int baseLevel = 1;
                    sb.append("profileLevels=<");
                    for (MediaCodecInfo.CodecProfileLevel pl : profileLevels) {
                        sb.append("[profile= ").append(pl.profile).append(" level=").append(pl.level).append("] ");
                        // Profile value 1 is AVCProfileBaseline, the profile set on the format
                        // below, so maxLevel ends up as the highest level listed for that profile.
                        if (baseLevel == pl.profile) {
                            maxLevel = Math.max(maxLevel, pl.level);
                        }
                    }
                    sb.append(">");
                }
                logger.debug("Codec info {}", sb);
                if (maxLevel > 0) {
                    // Level constants grow with the level, so taking the smaller value keeps the
                    // level at or below 4.
                    level = Math.min(1024 * 2, maxLevel);
                }
            } catch (Exception e) {
                // Any failure keeps the values computed up to that point, and the codec is still
                // configured below.
                logger.warn("Failed to get codec capability\n", e);
            }
        }

        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);

        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        // KEY_I_FRAME_INTERVAL is in seconds, so key frames come every 60 seconds unless
        // requestKeyFrame asks for one sooner.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 60);

        // The Surface color format is needed because input comes from createInputSurface rather
        // than from queued buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            format.setInteger(MediaFormat.KEY_LEVEL, level);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // If no new frame arrives within 1,000,000 microseconds (one second), the encoder
            // repeats the previous frame, so output keeps flowing while the picture is static.
            format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000);
        }
        logger.debug("Configure media format:{}", format);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IllegalArgumentException | IllegalStateException | MediaCodec.CryptoException e) {
            logger.warn("Failed to configure MediaCodec\n", e);
        }
    }

    /**
     * Both parameter methods change the codec that configure created; after stopEncoding codec is
     * null, and calling them throws NullPointerException.
     */
    public void requestKeyFrame() {
        Bundle para = new Bundle();
        // The value is ignored; the key alone asks the encoder for a sync frame soon.
        para.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        codec.setParameters(para);
    }

    public void setBitrate(int bitsPerSecond) {
        Bundle para = new Bundle();
        para.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitsPerSecond);
        codec.setParameters(para);
    }

    /**
     * The output thread copies the listener and the timeout when it starts, so a change made after
     * startEncoding takes effect only on the next run.
     */
    public void setFrameListener(FrameEventListener frameListener, long dequeueTimeoutUs) {
        this.frameListener = frameListener;
        this.dequeueTimeoutUs = dequeueTimeoutUs;
    }

    public void setSurfaceListener(SurfaceSink surfaceListener) {
        this.surfaceListener = surfaceListener;
    }

    public VideoEncoder setQuality(Quality quality) {
        this.quality = quality;
        return this;
    }

    public enum Resolution {
        RES_720P,
        RES_1080P,
        RES_2160P,
        RES_4320P,
        RES_8640P
    }

    public enum Quality {
        HIGH,
        LOW
    }

    @TargetApi(21)
    public synchronized void startEncoding() {
        logger.trace("+");
        try {
            // A surface left from an earlier start is released before a new one replaces it.
            if (inputSurface != null) {
                inputSurface.release();
            }
            inputSurface = codec.createInputSurface();
            // setSurfaceListener must be called first; a null listener throws NullPointerException
            // here, which is caught below, and codec.start is then skipped.
            surfaceListener.setSurface(inputSurface);
            codec.start();
        } catch (IllegalStateException e) {
            logger.warn("MediaCodec not in start state\n", e);
        } catch (NullPointerException e) {
            logger.error("Failed to start MediaCodec with null type\n", e);
        }
        outputThread = new OutputThread();
        outputThread.setName("Codec");
        outputThread.start();
        logger.trace("-");
    }

    public synchronized void stopEncoding() {
        logger.trace("+");
        // This check is also true after an earlier stopEncoding, so a second stop only logs.
        if (codec == null) {
            //not configured yet
            logger.error("- not configure yet, do nothing");
            return;
        }
        // The sink loses its reference before the surface is released just below.
        if (surfaceListener != null) {
            surfaceListener.setSurface(null);
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (outputThread != null) {
            try {
                // End of stream makes the thread's next dequeue return the EOS buffer, which ends
                // its loop even when the dequeue waits without limit.
                codec.signalEndOfInputStream();
            } catch (IllegalStateException e) {
                logger.warn("MediaCodec not in executing state\n", e);
            }
            outputThread.close();
            outputThread = null;
        }
        // stop and release come only after close has joined the thread, so the thread is finished
        // with the codec before it is released.
        codec.stop();
        codec.release();
        codec = null;
        logger.trace("-");
    }

    private class OutputThread extends Thread {
        /**
         * The interrupt ends the loop at its next check. join is retried until it succeeds, so an
         * interrupt of the calling thread cannot make close return before the output thread has
         * finished.
         */
        public void close() {
            logger.info("SurfaceRecorder close+");
            interrupt();
            while (true) {
                try {
                    join();
                    break;
                } catch (InterruptedException e) {
                    logger.warn("Failed to join thread, and try again\n", e);
                }
            }
            logger.info("SurfaceRecorder close-");
        }

        @Override
        public void run() {
            logger.debug("+");
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The fields are copied once, so this run keeps the codec, sink, timeout and listener
            // that were set when it began.
            final EncodedFrameSink output = VideoEncoder.this.output;
            final MediaCodec codec = VideoEncoder.this.codec;
            final long timeoutUs = VideoEncoder.this.dequeueTimeoutUs;
            final FrameEventListener frameListener = VideoEncoder.this.frameListener;

            ByteBuffer[] buffers;
            try {
                // The array form of the output buffers is used throughout and is refreshed on
                // INFO_OUTPUT_BUFFERS_CHANGED.
                buffers = codec.getOutputBuffers();
            } catch (Exception e) {
                logger.error("getOutputBuffers failure\n", e);
                return;
            }

            if (frameListener != null) {
                frameListener.onEncodeStart();
            }
            outputLoop:
            while (!isInterrupted()) {
                int index;
                try {
                    index = codec.dequeueOutputBuffer(info, timeoutUs);
                } catch (Exception e) {
                    logger.error("dequeueOutputBuffer failure\n", e);
                    break;
                }
                switch (index) {
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        if (frameListener != null) {
                            frameListener.onDequeueTimeout();
                        }
                        // Reached only with a non-negative timeout, when no buffer became ready in
                        // time.
                        continue;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        try {
                            MediaFormat format = VideoEncoder.this.codec.getOutputFormat();
                            // The sink receives the new output format here; no buffer comes with
                            // this index, so nothing is released.
                            output.setFormat(format);
                            String mime = format.getString(MediaFormat.KEY_MIME);
                            int width = format.getInteger(MediaFormat.KEY_WIDTH);
                            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                            logger.debug("INFO_OUTPUT_FORMAT_CHANGED mime:{} width:{} height:{}", mime, width, height);
                        } catch (IllegalStateException e) {
                            logger.warn("Failed to get output format\n", e);
                        }
                        continue;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        logger.debug("INFO_OUTPUT_BUFFERS_CHANGED");
                        buffers = codec.getOutputBuffers();
                        // This break leaves only the switch; the loop continues with the refreshed
                        // array.
                        break;
                    default: {
                        if (index < 0) {
                            // Any other negative index raises an AssertionError, which is not
                            // caught and ends the thread.
                            throw new AssertionError("Unexpeceted result:" + index);
                        }
                        boolean codecConfig = ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0);

                        // For AVC this carries the parameter sets. It goes to setCodecData and is
                        // not counted as a frame.
                        if (codecConfig) {
                            ByteBuffer buf = buffers[index];
                            // Position and limit select exactly this buffer's payload before the
                            // sink reads it.
                            buf.position(info.offset);
                            buf.limit(info.offset + info.size);
                            output.setCodecData(buf);
                        } else if (info.size > 0) {
                            if (frameListener != null) {
                                frameListener.onFrameEncoded();
                            }
                            ByteBuffer buf = buffers[index];
                            buf.position(info.offset);
                            buf.limit(info.offset + info.size);
                            boolean isKeyFrame = ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                            output.writeFrame(buf, info.presentationTimeUs, isKeyFrame);
                        }
                        // Every dequeued buffer is returned, or the codec runs out of output
                        // buffers. Sinks must be done with buf before setCodecData or writeFrame
                        // returns.
                        codec.releaseOutputBuffer(index, false);
                        // Only this path releases the sink; leaving the loop through an interrupt
                        // or a dequeue failure does not.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                            output.release();
                            logger.info("EOS received, exit output loop");
                            break outputLoop;
                        }
                    }
                }
            }
            logger.debug("-");
        }
    }
}
