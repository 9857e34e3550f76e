package com.galsario.streamer.platform;

import android.content.Context;

import com.galsario.streamer.media.SurfaceHolderCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stub DeviceProvider for unsupported platforms.
 */
public class NullProvider extends DeviceProvider {

    private static final Logger LOG = LoggerFactory.getLogger(NullProvider.class);
    private static final DeviceProvider.ProviderConfig NOT_SUPPORTED_INFO = new DeviceProvider.ProviderConfig.ProviderConfigBuilder()
            .setPlatform(PlatformType.NOT_SUPPORT).setSdkAtLeast18(true).setEnabled(false).build();
    /**
     * One shared DeviceInfo for all instances.
     */
    private static final DeviceInfo NULL_STATUS = new DeviceInfo(NOT_SUPPORTED_INFO);
    /**
     * Must stay declared after NULL_STATUS, because the constructor writes to it during class
     * initialization.
     */
    public static final NullProvider INSTANCE = new NullProvider();

    /**
     * Every construction sets the shared status to READY, even though the config is disabled.
     */
    public NullProvider() {
        NULL_STATUS.state = DeviceInfo.DeviceState.READY;
    }

    @Override
    public DeviceProvider.ProviderConfig getProviderConfig() {
        return NOT_SUPPORTED_INFO;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return NULL_STATUS;
    }

    /**
     * Always null, so ProviderManager.createMirror gives up for this provider.
     */
    @Override
    protected SurfaceHolderCallback createVideoSource(Context context) {
        LOG.error("Null platform does not support video capture");
        return null;
    }

    @Override
    public String getName() {
        return "Null";
    }
}
