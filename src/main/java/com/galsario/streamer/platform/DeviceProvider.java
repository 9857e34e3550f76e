package com.galsario.streamer.platform;

import android.content.Context;

import com.galsario.streamer.media.SurfaceHolderCallback;
import com.galsario.streamer.vdevice.AudioSource;
import com.galsario.streamer.vdevice.EventSink;
import com.galsario.streamer.vdevice.RebootHandler;
import com.galsario.streamer.vdevice.VirtualDeviceInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One way to reach the device: the screen, input, audio and system control a platform offers.
 * ProviderManager picks, for each capability, the first ready provider that supports it.
 */
public abstract class DeviceProvider {

    /**
     * What a provider is and the permissions it needs before it can work.
     */
    public static class ProviderConfig implements Serializable {
        public final PlatformType platform;
        public final boolean sdkAtLeast18;
        public final boolean enabled;
        public final String addonPackage;
        /** Permissions asked for first; only their refusal fails a request. */
        public final ArrayList<ProviderFeature> mediaPermissions = new ArrayList<>();
        public final ArrayList<ProviderFeature> systemPermissions = new ArrayList<>();

        private ProviderConfig(ProviderConfigBuilder builder) {
            platform = builder.platform;
            sdkAtLeast18 = builder.sdkAtLeast18;
            enabled = builder.enabled;
            addonPackage = builder.addonPackage;
            mediaPermissions.addAll(builder.mediaPermissions);
            systemPermissions.addAll(builder.systemPermissions);
        }

        public boolean getSdkAtLeast18() {
            return sdkAtLeast18;
        }

        public static class ProviderConfigBuilder {
            private PlatformType platform = PlatformType.UNKNOWN;
            private boolean sdkAtLeast18;
            private boolean enabled;
            private String addonPackage;
            private final ArrayList<ProviderFeature> mediaPermissions = new ArrayList<>();
            private final ArrayList<ProviderFeature> systemPermissions = new ArrayList<>();

            public ProviderConfigBuilder setPlatform(PlatformType platform) {
                this.platform = platform;
                return this;
            }

            public ProviderConfigBuilder setSdkAtLeast18(boolean sdkAtLeast18) {
                this.sdkAtLeast18 = sdkAtLeast18;
                return this;
            }

            public ProviderConfigBuilder setEnabled(boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            public ProviderConfigBuilder setAddonPackage(String addonPackage) {
                this.addonPackage = addonPackage;
                return this;
            }

            public ProviderConfigBuilder addMediaProjection() {
                mediaPermissions.add(ProviderFeature.USE_MEDIA_PROJECTION);
                return this;
            }

            public ProviderConfigBuilder addWriteStorage() {
                mediaPermissions.add(ProviderFeature.USE_WRITE_STORAGE);
                return this;
            }

            public ProviderConfigBuilder addSystemOverlay() {
                systemPermissions.add(ProviderFeature.USE_SYSTEM_OVERLAY);
                return this;
            }

            public ProviderConfig build() {
                return new ProviderConfig(this);
            }
        }
    }

    public abstract ProviderConfig getProviderConfig();

    public abstract DeviceInfo getDeviceInfo();

    public abstract String getName();

    protected abstract SurfaceHolderCallback createVideoSource(Context context);

    protected EventSink createInputInjector() {
        return null;
    }

    protected RebootHandler createSystemControl() {
        return null;
    }

    protected VirtualDeviceInfo createSystemInfo() {
        return null;
    }

    protected AudioSource createAudioCapture() {
        return null;
    }

    public void start() {
    }

    public void stop() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
