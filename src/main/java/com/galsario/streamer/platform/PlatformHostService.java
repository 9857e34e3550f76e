package com.galsario.streamer.platform;

import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.InputEvent;
import android.view.Surface;

import com.galsario.streamer.remote.host.AppHost;
import com.galsario.streamer.remote.host.CaptureHost;
import com.galsario.streamer.remote.host.InputHost;
import com.galsario.streamer.remote.host.InputService;
import com.galsario.streamer.remote.host.ServiceHost;

import java.util.Arrays;
import java.util.List;

/**
 * The companion's service (PlatformApp): hands the streamer's PlatformProvider a platform host
 * whose audio, capture and input hosts, and legacy provider binder, all go to PlatformImpl.
 */
public class PlatformHostService extends Service {
    private static final List<String> CAPABILITIES = Arrays.asList(DefaultPlatformHost.AUDIO_CAP,
            DefaultPlatformHost.VIDEO_CAP, DefaultPlatformHost.INJECT_EVENT_CAP, DefaultPlatformHost.REBOOT_CAP);

    /** The version of the host interfaces this service gives. */
    private static final String HOST_VERSION = "1";

    private PlatformImpl platform;

    @Override
    public void onCreate() {
        super.onCreate();
        platform = ((PlatformApp) getApplication()).getPlatform();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return host;
    }

    private final AppHost.Stub appHost = new AppHost.Stub() {
        @Override
        public int enableRemoteSubmix() {
            return platform.getState();
        }

        @Override
        public int disableRemoteSubmix() {
            return platform.getOrientation();
        }

        @Override
        public com.galsario.streamer.platform.IAudioRecord openRecord(int sampleRate, int channelConfig, int audioFormat, int bufferSize) {
            return platform.openCaptureSession(sampleRate, channelConfig, audioFormat, bufferSize);
        }
    };

    private final CaptureHost.Stub captureHost = new CaptureHost.Stub() {
        @Override
        public IBinder createDisplay(String name, IBinder owner) throws android.os.RemoteException {
            return platform.acquireService(name, owner);
        }

        @Override
        public int destroyDisplay(IBinder display) throws android.os.RemoteException {
            return platform.releaseBinder(display);
        }

        @Override
        public int setDisplaySurface(IBinder display, Surface surface, int layerStack) {
            return platform.attachSurface(display, surface, layerStack);
        }

        @Override
        public int setDisplayProjection(IBinder display, int orientation, Rect layerStackRect, Rect displayRect) {
            return platform.updateViewport(display, orientation, layerStackRect, displayRect);
        }
    };

    private final InputService.Stub processHost = new InputService.Stub() {
        @Override
        public int injectInputEvent(InputEvent event, int mode) {
            return platform.injectInputEvent(event, mode);
        }

        @Override
        public int reboot(String reason) {
            return platform.checkPermission(reason);
        }
    };

    private final InputHost.Stub inputHost = new InputHost.Stub() {
    };

    private final ServiceHost.Stub serviceHost = new ServiceHost.Stub() {
    };

    private final DefaultPlatformHost.Stub host = new DefaultPlatformHost.Stub() {
        @Override
        public int getState() {
            return platform != null ? STATE_STARTED : STATE_STOPPED;
        }

        @Override
        public int getFlags() {
            return FLAG_ENABLED;
        }

        @Override
        public IDefaultPlatformProvider registerListener(IDefaultPlatformProviderClient callback) {
            return platform;
        }

        @Override
        public String getVersion() {
            return HOST_VERSION;
        }

        @Override
        public List<String> getCapabilityList() {
            return CAPABILITIES;
        }

        @Override
        public AppHost getAppHost() {
            return appHost;
        }

        @Override
        public CaptureHost getCaptureHost() {
            return captureHost;
        }

        @Override
        public ServiceHost getServiceHost() {
            return serviceHost;
        }

        @Override
        public InputService getProcessHost() {
            return processHost;
        }

        @Override
        public InputHost getInputHost() {
            return inputHost;
        }
    };
}
