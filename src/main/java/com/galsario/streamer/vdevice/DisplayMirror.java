package com.galsario.streamer.vdevice;

import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;

import androidx.annotation.VisibleForTesting;

import com.galsario.streamer.media.EncodedFrameSink;
import com.galsario.streamer.media.FrameEventListener;
import com.galsario.streamer.media.FramePresenter;
import com.galsario.streamer.media.GlThread;
import com.galsario.streamer.media.HandlerSurfaceHolder;
import com.galsario.streamer.media.SurfaceHolderCallback;
import com.galsario.streamer.media.SurfaceTextureRenderer;
import com.galsario.streamer.encoder.CodecFactory;
import com.galsario.streamer.encoder.EncodeSizeCalculator;
import com.galsario.streamer.encoder.VideoEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mirrors the default display into the video encoder. A change in display size or rotation
 * restarts either capture or the whole render pipeline.
 */
public class DisplayMirror implements VirtualDeviceListener, FrameEventListener.Callback, SurfaceTextureRenderer.FrameListener {
    private static final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    private static final boolean DEBUG = false;

    private final DisplayManager displayManager;
    private final EncodeSizeCalculator orientationHelper;
    private final SurfaceHolderCallback mediaSource;
    private final Handler handler;

    private final Point displaySize = new Point();
    private int rotation = -1;
    private final Point videoSize = new Point();
    private final Point outputSize = new Point();

    private boolean capturing;
    private boolean paused = false;

    private final VideoEncoder frameRateController;
    private final FrameEventListener frameControl = new FrameEventListener(this);
    private int pendingFrames;

    private HandlerThread renderThread;
    private Handler renderHandler;
    private GlThread glRenderer;
    private SurfaceTextureRenderer imageGenerator;
    private SizeListener frameListener;

    private int frameRate;

    private EncodedFrameSink mediaSession;

    /**
     * Runs on the handler given to the constructor and watches only the default display.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            if (displayId != Display.DEFAULT_DISPLAY) {
                return;
            }
            refreshDisplay();
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }
    };

    public DisplayMirror(final DisplayManager displayManager, final CodecFactory codecFactory, final EncodeSizeCalculator orientationHelper, final SurfaceHolderCallback mediaSource, Handler handler) {
        this.displayManager = displayManager;
        this.orientationHelper = orientationHelper;
        this.orientationHelper.setCodecFactory(codecFactory);
        this.mediaSource = mediaSource;
        this.handler = handler;
        this.frameRateController = new VideoEncoder(codecFactory);
        this.frameRateController.setFrameListener(this.frameControl, 1_000_000L);
    }

    /**
     * orientationHelper gets the new size even when nothing else changed. Only a size or rotation
     * change restarts anything, and without a render thread the new values are just recorded.
     */
    private void refreshDisplay() {
        final Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);

        final Point realSize = new Point();
        display.getRealSize(realSize);

        int rotation = display.getRotation();

        orientationHelper.setDisplaySize(realSize);

        if (realSize.x != displaySize.x || realSize.y != displaySize.y || rotation != this.rotation) {
            displaySize.x = realSize.x;
            displaySize.y = realSize.y;
            this.rotation = rotation;
        } else {
            logger.info("skip same display");
            return;
        }
        if (!hasRenderer()) {
            return;
        }
        // Transparent sources rebuild the render thread and GL pipeline; other sources only
        // restart capture.
        if (mediaSource.isTransparent()) {
            stopRender();
            startRender();
        } else {
            pauseCapture();
            startCapture();
        }
    }

    /**
     * Maps rotation values 0..3 to degrees; any other value counts as 0.
     */
    private int rotationDegrees(final int r) {
        switch(r) {
            case 1:
                return 90;
            case 2:
                return 180;
            case 3:
                return 270;
        }
        return 0;
    }

    /**
     * Only transparent sources rotate, by device degrees minus vInfo.density, wrapped once into
     * range. For example, rotation 1 (90) with density 180 gives -90, then 270. Non-transparent
     * sources always get 0.
     */
    private int computeRotation(final int device, final SurfaceHolderCallback.Spec vInfo) {
        int offset = 0;

        if (mediaSource.isTransparent()) {
            offset = rotationDegrees(device);

            offset -= vInfo != null ? vInfo.density : 0 ;

            if (offset < 0) offset += 360;

            return offset;
        }
        return 0;
    }

    /**
     * Landscape when the real width exceeds the height, so a square display counts as portrait.
     * vInfo is not used.
     */
    private Point computeOutputSize(final Display display, final SurfaceHolderCallback.Spec vInfo) {
        final Point realSize = new Point();
        display.getRealSize(realSize);

        orientationHelper.setDisplaySize(realSize);

        return orientationHelper.getTargetSize(realSize.x > realSize.y ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Every attach resets the frame rate to 15 and clears paused and the pending frame count.
     */
    private void initDisplay() {
        this.frameRate = 15;
        this.paused = false;
        this.pendingFrames = 0;

        displayManager.registerDisplayListener(displayListener, handler);
        final Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        display.getRealSize(displaySize);
        int rotation = display.getRotation();

        orientationHelper.setDisplaySize(displaySize);
        this.rotation = rotation;
    }

    private boolean hasRenderer() {
        return renderHandler != null;
    }

    private void pauseCapture() {
        stopCapture(false);
    }

    /**
     * The image generator is destroyed on every call. The encoder stops only when capturing and
     * either stop is true or frameControl.b() returns true.
     */
    private void stopCapture(final boolean stop) {
        logger.trace("");

        if (imageGenerator != null) {
            imageGenerator.destroy();
        }

        if (capturing && (stop || frameControl.b())) {
            capturing = false;

            frameRateController.stopEncoding();
            // pendingFrames is shared with onFrame and onPause, and every change holds this
            // object's lock.
            synchronized(this) {
                pendingFrames += frameControl.a();
            }
            frameControl.c();
        }
    }

    private void startCapture() {
        logger.trace("");

        // After onStop nothing restarts until onStart clears paused.
        if (paused) {
            return;
        }
        final SurfaceHolderCallback.Spec vInfo = mediaSource.createSpec(displaySize.x, displaySize.y, renderHandler);
        // A null spec aborts before capturing is set, so the encoder stays stopped.
        if (vInfo == null) {
            logger.error("video info should not be null");
            return;
        }

        videoSize.x = vInfo.width;
        videoSize.y = vInfo.height;

        int rotation = computeRotation(this.rotation, vInfo);

        if (imageGenerator != null) {
            imageGenerator.setRotation(rotation);
            imageGenerator.setSize(vInfo.width, vInfo.height);
            imageGenerator.initialize();
        }

        final Point size = computeOutputSize(displayManager.getDisplay(Display.DEFAULT_DISPLAY), vInfo);

        outputSize.x = size.x;
        outputSize.y = size.y;

        // Sources that handle rotation report the display size; others report the video size.
        if (this.frameListener != null) {
            if (mediaSource.supportsRotation()) {
                frameListener.onSizeChanged(displaySize, outputSize);
            } else {
                frameListener.onSizeChanged(videoSize, outputSize);
            }
        }

        // The encoder is configured only when moving from stopped to capturing. A capture already
        // running keeps its settings.
        if (!capturing) {
            capturing = true;

            // Quality 0 selects HIGH; any other value selects LOW.
            frameRateController.setQuality((orientationHelper.getQuality() == 0) ? VideoEncoder.Quality.HIGH : VideoEncoder.Quality.LOW);
            frameRateController.configure(mediaSession, size.x, size.y, frameRate);
            frameRateController.startEncoding();
        }
    }

    private void startRender() {
        logger.trace("");

        mediaSource.isReady();

        /*
         * render thread handler
         */
        if (renderHandler == null) {
            // The render thread is created once and kept until stopRender.
            this.renderThread = new HandlerThread("Render");
            this.renderThread.start();
            this.renderHandler = new Handler(this.renderThread.getLooper());
        }

        // This block runs again on every call while GL setup keeps failing, each time with a new
        // holder.
        if (glRenderer == null) {
            try {
                glRenderer = new GlThread(renderThread.getLooper());
            } catch (Throwable throwable) {
                logger.error("failed to initialize opengl", throwable);
            }

            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one.
            final HandlerSurfaceHolder holder = new HandlerSurfaceHolder(new Handler());

            mediaSource.setHolder(holder);

            if (glRenderer != null) {
                FramePresenter presenter = new FramePresenter(glRenderer);
                imageGenerator = new SurfaceTextureRenderer(glRenderer);

                imageGenerator.setFrameListener(this);
                imageGenerator.setSurfaceConsumer(holder);
                imageGenerator.setRenderer(presenter);
                frameRateController.setSurfaceListener(presenter);
            } else {
                logger.warn("Try to disable SurfaceImageGenerator support, it will lose frame rate control ability");
                // Without GL the encoder gets the holder directly and loses frame-rate control.
                frameRateController.setSurfaceListener(holder);
            }
        }
        startCapture();
    }

    private void stopRender() {
        logger.trace("");

        stopCapture(true);

        if (glRenderer != null) {
            glRenderer.close();
            glRenderer = null;
        }

        if (renderHandler != null) {
            // quitSafely lets queued messages finish. join is retried until it returns, so the
            // thread has exited before the fields are cleared.
            this.renderThread.quitSafely();
            for (;;) {
                try {
                    this.renderThread.join();
                    break;
                } catch (InterruptedException e) {
                    // retry until the render thread has exited
                }
            }
            renderHandler = null;
            renderThread = null;
        }

        mediaSource.onRelease();
    }

    @Override
    public void onOrientationChanged(final int orientation, final int port) {
        // Only a positive orientation with port 0 has an effect, and it grants one extra frame.
        if (orientation > port) {
            if (port == 0) onPause();
        }
    }

    @Override
    public void attachSource(final VideoSource source) {
        logger.trace("");
        mediaSession = source.getOutput();
        // initDisplay must come first so the display size and rotation are known when capture
        // starts.
        initDisplay();
        startRender();
    }

    @Override
    public void onStart() {
        this.paused = false;
        startCapture();
    }

    @Override
    public void detachSource(final VideoSource source) {
        // Rendering stops before the display listener is removed.
        stopRender();
        displayManager.unregisterDisplayListener(displayListener);
        mediaSession = null;
    }

    @Override
    public void onFrame(final SurfaceTextureRenderer frame) {
        synchronized(this) {
            if (pendingFrames > 0) {
                pendingFrames--;
            } else {
                return;
            }
        }

        if (imageGenerator != null) {
            imageGenerator.draw();
        }

        frameControl.d();
    }

    @Override
    public void onStop() {
        logger.trace("");

        this.paused = true;
        pauseCapture();
    }

    @Override
    public synchronized void onPause() {
        pendingFrames += 1;
    }

    @Override
    public void onResume() {
        logger.trace("");
        // Restarts a running capture to pick up changes, then allows one frame.
        if (capturing) {
            pauseCapture();
            startCapture();
        }
        onPause();
    }

    @Override
    public void onSizeChanged(final int width, final int height) {
        // width carries the frame rate and height is ignored. A changed rate restarts a running
        // capture; otherwise it applies on the next start.
        if (frameRate == width) {
            return;
        }
        frameRate = width;
        if (!capturing) {
            return;
        }
        pauseCapture();
        startCapture();
    }

    @Override
    public void setSizeListener(final SizeListener listener) {
        this.frameListener = listener;
    }

    @VisibleForTesting
    public int getFrameRate() {
        return this.frameRate;
    }
}
