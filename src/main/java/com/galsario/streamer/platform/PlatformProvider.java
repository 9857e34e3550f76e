package com.galsario.streamer.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.galsario.streamer.media.SurfaceHolderCallback;
import com.galsario.streamer.vdevice.AudioSource;
import com.galsario.streamer.vdevice.EventSink;
import com.galsario.streamer.vdevice.RebootHandler;
import com.galsario.streamer.vdevice.RemoteEventSink;
import com.galsario.streamer.vdevice.SubmixAudioSource;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device access through the privileged companion (PlatformApp): screen capture on a display it
 * creates, input injection, remote-submix audio and reboot, as its capability list says. A
 * companion without the host interfaces is used through its platform provider binder.
 */
public class PlatformProvider extends ServiceBindingProvider {
    /** The action the companion's PlatformHostService answers. */
    public static final String BIND_ACTION = "com.galsario.streamer.platform.BIND";

    private static final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    private final ProviderConfig config = new ProviderConfig.ProviderConfigBuilder()
            .setPlatform(PlatformType.PLATFORM_SERVICE)
            .setSdkAtLeast18(true)
            .setEnabled(true)
            .build();
    private DefaultPlatformHost host;
    private IDefaultPlatformProvider legacy;

    public PlatformProvider(Context context, Handler handler, ProviderManager providerManager) {
        super(context, handler, providerManager);
    }

    @Override
    public ProviderConfig getProviderConfig() {
        return config;
    }

    @Override
    public String getName() {
        return "Platform";
    }

    @Override
    public synchronized DeviceInfo getDeviceInfo() {
        DeviceInfo info = new DeviceInfo(config);
        Intent[] intents = getBindIntents();
        info.targetPackage = intents.length == 0 ? null : intents[0].getComponent().getPackageName();
        if (host == null) {
            info.state = DeviceInfo.DeviceState.UNKNOWN;
            return info;
        }
        try {
            info.state = host.getState() == DefaultPlatformHost.STATE_STARTED
                    ? DeviceInfo.DeviceState.READY : DeviceInfo.DeviceState.NOT_READY;
            List<String> capabilities = host.getCapabilityList();
            if (capabilities != null) {
                info.supportsAudio = capabilities.contains(DefaultPlatformHost.AUDIO_CAP);
                info.supportsVideo = capabilities.contains(DefaultPlatformHost.VIDEO_CAP);
                info.supportsInput = capabilities.contains(DefaultPlatformHost.INJECT_EVENT_CAP);
                info.supportsSystem = capabilities.contains(DefaultPlatformHost.REBOOT_CAP);
                info.supportsInventory = capabilities.contains(DefaultPlatformHost.SERIAL_NO_CAP)
                        || capabilities.contains(DefaultPlatformHost.IMEI_CAP);
            }
        } catch (RemoteException e) {
            logger.warn("Failed to query the platform host\n", e);
            info.state = DeviceInfo.DeviceState.NOT_READY;
        }
        return info;
    }

    @Override
    @NonNull
    protected Intent[] getBindIntents() {
        return queryBindIntents(new Intent(BIND_ACTION));
    }

    @Override
    protected synchronized boolean acceptBinder(@NonNull IBinder binder) {
        host = DefaultPlatformHost.Stub.asInterface(binder);
        try {
            logger.info("Platform host version:{}", host.getVersion());
            if (host.getAppHost() == null) {
                legacy = host.registerListener(null);
            }
            return true;
        } catch (RemoteException e) {
            logger.warn("Failed to reach the platform host\n", e);
            host = null;
            return false;
        }
    }

    @Override
    protected synchronized void clearState() {
        host = null;
        legacy = null;
    }

    @Override
    protected synchronized SurfaceHolderCallback createVideoSource(Context context) {
        try {
            return host == null || host.getCaptureHost() == null ? null : new VirtualDisplayCapture(context, host.getCaptureHost());
        } catch (RemoteException e) {
            logger.error("Unable to create video source\n", e);
            return null;
        }
    }

    @Override
    protected synchronized EventSink createInputInjector() {
        try {
            if (legacy != null) {
                return new RemoteEventSink(legacy);
            }
            return host == null ? null : new InputEventHandler(host.getProcessHost());
        } catch (RemoteException e) {
            logger.error("Unable to create input event injector\n", e);
            return null;
        }
    }

    @Override
    protected synchronized RebootHandler createSystemControl() {
        try {
            if (legacy != null) {
                return new RebootControl(legacy);
            }
            return host == null ? null : new StreamerSystemControl(host.getProcessHost());
        } catch (RemoteException e) {
            logger.error("Unable to create system control\n", e);
            return null;
        }
    }

    @Override
    protected synchronized AudioSource createAudioCapture() {
        try {
            if (legacy != null) {
                return new SubmixAudioSource(legacy);
            }
            return host == null ? null : new RemoteSubmixAudio(host.getAppHost());
        } catch (RemoteException e) {
            logger.error("Unable to create audio capture\n", e);
            return null;
        }
    }
}
