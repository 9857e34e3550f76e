package com.galsario.streamer.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.galsario.streamer.knox.IKnoxProvider;
import com.galsario.streamer.knox.KnoxAddon;
import com.galsario.streamer.knox.KnoxAddonCallback;
import com.galsario.streamer.media.SurfaceHolderCallback;
import com.galsario.streamer.utils.SystemProperties;
import com.galsario.streamer.vdevice.EventSink;
import com.galsario.streamer.vdevice.RebootHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device provider backed by a bound Knox add-on service. It is ready only after the add-on accepts
 * the binder and reports its status bits.
 */
public class KnoxProvider extends ServiceBindingProvider {

    private static final String BIND_ACTION = "com.galsario.streamer.addon.knox.BIND";

    private final Logger logger3 = LoggerFactory.getLogger("ST-Streamer");

    private final DeviceProvider.ProviderConfig providerInfo;
    private int status = 0;
    private IKnoxProvider knoxAddon = null;
    private KnoxAddon addonBinder = null;
    private SurfaceHolderCallback videoSource;

    public KnoxProvider(Context context, Handler handler, ProviderManager providers, String targetAddon) {
        super(context, handler, providers);
        // The sdkAtLeast18 flag takes the result of the Knox property check, not an SDK level.
        providerInfo = new DeviceProvider.ProviderConfig.ProviderConfigBuilder()
                .setPlatform(PlatformType.KNOX)
                .setSdkAtLeast18(isKnoxInstalled())
                .setEnabled(true)
                .setAddonPackage(targetAddon).build();
    }

    /**
     * True when the "ro.config.knox" property is non-empty. TextUtils.isEmpty treats both null and
     * "" as absent.
     */
    private boolean isKnoxInstalled() {
        final String knoxVer = SystemProperties.get("ro.config.knox");
        final boolean result = !TextUtils.isEmpty(knoxVer);
        logger3.debug("knoxVer:{} possible:{}", knoxVer, result);

        return result;
    }

    /**
     * Returns the source built in acceptBinder, so this is null until a binder has been accepted.
     */
    @Override
    protected synchronized SurfaceHolderCallback createVideoSource(Context context) {
        return videoSource;
    }

    @Override
    public DeviceProvider.ProviderConfig getProviderConfig() {
        return providerInfo;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        DeviceInfo info = new DeviceInfo(providerInfo);
        // The target package comes from the first matching bind intent. It stays null when no bind
        // intent resolves.
        if (providerInfo.sdkAtLeast18) {
            Intent[] intents = getBindIntents();
            info.targetPackage = intents.length == 0 ? null : intents[0].getComponent().getPackageName();
        }
        // With no accepted binder the state is UNKNOWN. Otherwise all of 0x02, 0x08 and 0x20 must
        // be set: 0x2b gives READY, 0x0a gives NOT_READY.
        if (knoxAddon != null) {
            try {
                info.launchIntent = knoxAddon.getIntent();
            } catch (RemoteException e) {
                logger3.error("Unable to get knox addon config intent\n", e);
            }
            // ready only once all required status bits (0x2a) are reported
            info.state = (status & 0x2a) == 42 ? DeviceInfo.DeviceState.READY : DeviceInfo.DeviceState.NOT_READY;
        } else {
            info.state = DeviceInfo.DeviceState.UNKNOWN;
        }
        info.supportsVideo = true;
        info.supportsInput = true;
        info.supportsSystem = true;

        return info;
    }

    /**
     * Synchronized on the same lock the callback uses. If isActive fails, the quirk falls back to
     * false.
     */
    @Override
    protected synchronized EventSink createInputInjector() {
        if (knoxAddon == null) return null;
        boolean quirk = false;
        try {
            quirk = knoxAddon.isActive();
        } catch (RemoteException e) {
            logger3.error("Unable to get knox addon coordinate quirk\n", e);
        }
        return new InputEventDispatcher(knoxAddon, quirk);
    }

    @Override
    protected RebootHandler createSystemControl() {
        try {
            return new KnoxSystemControl(knoxAddon);
        } catch (Exception e) {
            logger3.error("Unable to create knox addon system control\n", e);
        }
        return null;
    }

    @Override
    public void stop() {
        // A failure to remove the callback is only logged and does not block super.stop().
        if (addonBinder != null) {
            try {
                addonBinder.unregisterCallback(callback);
            } catch (RemoteException e) {
                logger3.error("Failed to remove KnoxAddon callback\n", e);
            }
        }
        super.stop();
    }

    @Override
    @NonNull
    protected Intent[] getBindIntents() {
        Intent knoxBind = new Intent();
        knoxBind.setAction(BIND_ACTION);
        return queryBindIntents(knoxBind);
    }

    @Override
    protected boolean acceptBinder(@NonNull IBinder localBinder) {
        logger3.trace("");
        addonBinder = KnoxAddon.Stub.asInterface(localBinder);
        try {
            if (addonBinder.isSupported()) {
                addonBinder.registerCallback(callback);
                knoxAddon = addonBinder.getKnoxStatus();
                videoSource = new SurfaceCaptureSource(knoxAddon);
                return true;
            }
            logger3.warn("Failed to init knox addon");
            return false;
        } catch (RemoteException e) {
            logger3.warn("Failed to get knox provider\n", e);
            return false;
        }
    }

    /**
     * Resetting status to 0 means READY needs a fresh status report after any rebind.
     */
    @Override
    protected void clearState() {
        logger3.trace("");
        addonBinder = null;
        knoxAddon = null;
        videoSource = null;
        status = 0;
    }

    /**
     * Runs on a binder thread. Quirks are ignored, and the refresh is posted so that provider
     * selection runs on the manager's handler.
     */
    private final KnoxAddonCallback callback = new KnoxAddonCallback.Stub() {
        @Override
        public void onResult(int status, int quirks) throws RemoteException {
            synchronized (KnoxProvider.this) {
                KnoxProvider.this.status = status;
            }
            providerManager.requestRefresh();
        }
    };

    @Override
    public String getName() {
        return "Knox";
    }
}
