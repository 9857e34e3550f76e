/*
 * Provides a device whose video comes from Android screen capture and whose input goes through a
 * touch overlay. The capture handle arrives later on the UI thread via onProjectionResult or
 * setMediaProjection and is stored under the object's lock. createVideoSource takes a snapshot of
 * that handle under the same lock. A per-projection callback clears the field when the system
 * stops that projection. A stop from an older projection is ignored, so replacing a projection is
 * harmless.
 */
package com.galsario.streamer.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.galsario.streamer.media.MediaProjectionSource;
import com.galsario.streamer.media.SurfaceHolderCallback;
import com.galsario.streamer.overlay.KeyHintProvider;
import com.galsario.streamer.overlay.OverlayHost;
import com.galsario.streamer.overlay.TouchOverlay;
import com.galsario.streamer.platform.DeviceInfo;
import com.galsario.streamer.platform.DeviceProvider;
import com.galsario.streamer.platform.PlatformType;
import com.galsario.streamer.platform.ProviderManager;
import com.galsario.streamer.vdevice.EventSink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ProjectionCloudService extends DeviceProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectionCloudService.class);

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;

    private final ProviderConfig providerConfig;
    private final ProviderManager providerManager;
    private final TouchOverlay touchInputSink;

    public ProjectionCloudService(Context context, OverlayHost host, KeyHintProvider keyHints, ProviderManager pm) {
        providerManager = pm;
        // Despite its name, the flag is true on LOLLIPOP or later; otherwise projectionManager
        // stays null and onProjectionResult cannot be used.
        final boolean sdkAtLeast18 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        if (sdkAtLeast18) {
            projectionManager = (MediaProjectionManager)context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }

        providerConfig = new ProviderConfig.ProviderConfigBuilder()
                .setPlatform(PlatformType.LOLLIPOP)
                .setSdkAtLeast18(sdkAtLeast18)
                .setEnabled(false)
                .addMediaProjection()
                .addSystemOverlay()
                .build();

        touchInputSink = new TouchOverlay(host, keyHints);
    }

    /**
     * Compares by identity so a stop from a projection that has since been replaced leaves the
     * current one in place.
     */
    private void onProjectionStopped(MediaProjection projection) {
        LOGGER.trace("");
        synchronized (this) {
            if (mediaProjection != projection) {
                LOGGER.warn("received stop event from a stale MediaProjection");
                return;
            }
            mediaProjection = null;
        }
    }

    @Override
    protected SurfaceHolderCallback createVideoSource(Context context) {
        LOGGER.trace("");
        final MediaProjection projection;
        synchronized (this) {
            projection = mediaProjection;
        }
        if (projection == null) {
            LOGGER.error("Unable to create video source: MediaProjection is not ready");
            return null;
        }
        return new MediaProjectionSource(projection);
    }

    @Override
    public ProviderConfig getProviderConfig() {
        return providerConfig;
    }

    /**
     * The state is set to READY only when the version flag is true; otherwise it keeps whatever
     * DeviceInfo's constructor gives it.
     */
    @Override
    public DeviceInfo getDeviceInfo() {
        DeviceInfo deviceInfo = new DeviceInfo(providerConfig);
        if (providerConfig.sdkAtLeast18) {
            deviceInfo.state = DeviceInfo.DeviceState.READY;
        }
        deviceInfo.supportsVideo = true;
        deviceInfo.supportsInput = true;
        return deviceInfo;
    }

    @Override
    protected EventSink createInputInjector() {
        return touchInputSink;
    }

    @Override
    public void pause() {
        touchInputSink.requestShow();
    }

    @Override
    public void resume() {
        touchInputSink.requestReset();
    }

    /**
     * Holds its own projection so onStop can tell onProjectionStopped which projection ended.
     */
    private class ProjectionCallback extends MediaProjection.Callback {
        private final MediaProjection projection;

        ProjectionCallback(MediaProjection mp) {
            projection = mp;
        }

        @Override
        public void onStop() {
            projection.unregisterCallback(this);
            onProjectionStopped(projection);
        }
    }

    @UiThread
    public void onProjectionResult(int resultCode, Intent data) {
        LOGGER.trace("");
        // getMediaProjection returns null when the result code or data does not describe a granted
        // capture.
        MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
        if (projection == null) {
            LOGGER.error("MediaProjection intent is not valid");
            return;
        }
        setMediaProjection(projection);
    }

    @UiThread
    public void setMediaProjection(@NonNull MediaProjection projection) {
        LOGGER.trace("");
        // Registers before storing the field. A null handler delivers the callback on the calling
        // thread's looper.
        projection.registerCallback(new ProjectionCallback(projection), null);
        synchronized (this) {
            mediaProjection = projection;
        }
    }

    @Override
    public String getName() {
        return "Unprivileged";
    }
}
