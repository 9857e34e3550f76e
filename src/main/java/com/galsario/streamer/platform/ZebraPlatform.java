package com.galsario.streamer.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.streamer.addon.remote.IAddonCallback;
import com.galsario.streamer.addon.remote.IRemoteAddon;
import com.galsario.streamer.addon.remote.IRemoteInput;
import com.galsario.streamer.addon.remote.IRemoteVideo;
import com.galsario.streamer.media.SurfaceHolderCallback;
import com.galsario.streamer.vdevice.EventSink;
import com.galsario.streamer.vdevice.RebootHandler;

/**
 * Platform provider whose video, input and reboot all come from a bound addon service; each
 * feature needs the addon binder.
 */
public class ZebraPlatform extends ServiceBindingProvider {
    private IRemoteAddon addon;
    private final Logger log = LoggerFactory.getLogger("ST-Streamer");
    // 1 when the addon reports ready
    private volatile int addonReadyState = 0;

    /**
     * Only the build brand decides, matched ignoring case; the manufacturer is only logged.
     */
    private boolean isZebraPossible() {
        boolean possible = "Zebra".equalsIgnoreCase(Build.BRAND);
        log.debug("ZebraAddon possible:{} brand:<{}> manufacturer:<{}>",
                possible, Build.BRAND, Build.MANUFACTURER);
        return possible;
    }

    /**
     * Runs on a binder thread: it stores the state under the instance lock, then asks the manager
     * to query state again.
     */
    private final IAddonCallback addonCallback = new IAddonCallback.Stub() {
        @Override
        public void onStateChanged(int state, int version)
                throws RemoteException {
            synchronized (ZebraPlatform.this) {
                addonReadyState = state;
            }
            providerManager.requestRefresh();
        }
    };

    /**
     * Built during field initialisation, so isZebraPossible runs and logs once per instance,
     * before the constructor body.
     */
    private final PlatformProvider.ProviderConfig addonConfig = new PlatformProvider.ProviderConfig.ProviderConfigBuilder()
            .setPlatform(PlatformType.ZEBRA)
            .setSdkAtLeast18(isZebraPossible())
            .setAddonPackage(ADDON_PACKAGE)
            .build();

    public ZebraPlatform(Context context, Handler worker, ProviderManager listener) {
        super(context, worker, listener);
    }

    private static final String BIND_ACTION = "com.galsario.streamer.zebra.BIND";
    private static final String ADDON_PACKAGE = "com.galsario.streamer.addon.zebra";

    @Override
    public PlatformProvider.ProviderConfig getProviderConfig() {
        return addonConfig;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        // A one-element array lets the anonymous isNotReady hand the config intent back, because
        // captured locals must be effectively final.
        final Intent[] notReadyIntent = new Intent[1];

        DeviceInfo s = new DeviceInfo(addonConfig) {
            @Override
            public boolean isNotReady() {
                boolean b = false;
                if (null != addon) {
                    try {
                        notReadyIntent[0] = addon.getConfigIntent();
                        b = notReadyIntent[0] != null;
                    } catch (RemoteException e) {
                        log.warn("Failed to get config intent - {}", e.getMessage());
                    }
                }

                return b;
            }
        };

        // This call fills notReadyIntent, so launchIntent is set only when the addon returned a
        // config intent. A null addon or a RemoteException counts as ready.
        if (s.isNotReady()) {
            s.launchIntent = notReadyIntent[0];
        }

        if (addonConfig.sdkAtLeast18) {
            Intent[] bindIntents = getBindIntents();
            // Takes the package of the first resolved bind intent, or null when none resolve.
            String targetPackage = bindIntents.length == 0
                    ? null : bindIntents[0].getComponent().getPackageName();
            s.targetPackage = targetPackage;
        }

        // Capability
        List<String> cap = new ArrayList<>();
        if (null != addon) {
            try {
                cap.addAll(addon.getCapabilities());
            } catch (RemoteException e) {
                log.warn("Failed to get addon capability - {}", e.getMessage());
            }
        }
        // Only state 1 counts as ready. Any other value, including 0 after clearState, reports
        // NOT_READY.
        s.state = addonReadyState == 1
                ? DeviceInfo.DeviceState.READY : DeviceInfo.DeviceState.NOT_READY;
        // With no addon, or a failed capability query, cap is empty and all three flags stay
        // false.
        s.supportsVideo = cap.contains("com.galsario.cap.video");
        s.supportsInput = cap.contains("com.galsario.cap.injectevent");
        s.supportsSystem = cap.contains("com.galsario.cap.reboot");
        return s;
    }

    @Override
    @NonNull
    protected Intent[] getBindIntents() {
        Intent intent = new Intent();
        intent.setAction(BIND_ACTION);
        return queryBindIntents(intent);
    }

    @Override
    protected boolean acceptBinder(@NonNull IBinder binder) {
        // addon is assigned before the calls below, so it stays set even when this returns false.
        addon = IRemoteAddon.Stub.asInterface(binder);
        try {
            log.info("Zebra addon version:{}", addon.getVersion());
            // Once registered here, state changes arrive as soon as the binder is accepted.
            addon.registerCallback(addonCallback);

            return true;
        } catch (RemoteException e) {
            log.warn("Failed to get version - {}", e.getMessage());
            return false;
        }
    }

    @Override
    protected void clearState() {
        // Resets to not ready, so getDeviceInfo reports NOT_READY until the addon calls back
        // again.
        addon = null;
        addonReadyState = 0;
    }

    @Override
    protected EventSink createInputInjector() {
        if (null == addon) {
            log.error("Unable to create input event injector: zebra addon not available");
            // A null return means input injection is unavailable, and callers must handle it.
            return null;
        }

        try {
            // Input injection and reboot both come from the addon's system manager object.
            IRemoteInput injector = addon.getSystemManager();
            if (null != injector) {
                return new RemoteInputHandler(injector);
            }
        } catch (RemoteException e) {
            log.error("Unable to create input event injector - {}", e.getMessage());
        }
        log.error("Unable to create input event injector");
        return null;
    }

    @Override
    protected RebootHandler createSystemControl() {
        if (null == addon) {
            log.error("Unable to create system control: zebra addon not available");
            return null;
        }

        try {
            IRemoteInput injector = addon.getSystemManager();
            if (null != injector) {
                return new DeviceNameControl(injector);
            }
        } catch (RemoteException e) {
            log.error("Unable to get system manager - {}", e.getMessage());
        }
        log.error("Unable to create system control");
        return null;
    }

    @Override
    protected SurfaceHolderCallback createVideoSource(Context context) {
        if (null == addon) {
            log.error("Unable to create video source: zebra addon not available");
            return null;
        }

        try {
            IRemoteVideo videoSource = addon.getVideoSource();
            if (null != videoSource) {
                return new AddonVideoSource(videoSource);
            }
        } catch (RemoteException e) {
            log.warn("Unable to create video source - {}", e.getMessage());
        }
        log.error("Unable to create video source");
        return null;
    }

    @Override
    public String getName() {
        return "Zebra";
    }

    @Override
    public void stop() {
        if (null != addon) {
            try {
                // The callback is unregistered before super.stop, while the addon proxy is still
                // held.
                addon.unregisterCallback(addonCallback);
            } catch (RemoteException e) {
                log.error("Failed to remove Zebra Addon callback\n", e);
            }
        }
        super.stop();
    }
}
