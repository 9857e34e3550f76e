package com.galsario.streamer.platform;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;

import com.galsario.streamer.encoder.CodecFactory;
import com.galsario.streamer.encoder.EncodeSizeCalculator;
import com.galsario.streamer.media.SurfaceHolderCallback;
import com.galsario.streamer.vdevice.AudioSource;
import com.galsario.streamer.vdevice.DisplayMirror;
import com.galsario.streamer.vdevice.EventSink;
import com.galsario.streamer.vdevice.RebootHandler;
import com.galsario.streamer.vdevice.VirtualDeviceInfo;
import com.galsario.streamer.vdevice.VirtualDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selects, for each capability, the first ready DeviceProvider that supports it.
 */
public class ProviderManager implements VirtualDevice {

    private static final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    /**
     * Listener for events generated on the change of the provider
     */
    public interface ProviderListener {
        /**
         * Callback providing notification of status changes on one or more of
         * the providers managed by this {@code ProviderManager}.
         * @param manager Source ProviderManager.
         */
        void onProvidersChanged(ProviderManager manager);
    }

    private final Handler handler;
    private CodecFactory streamConfig;
    private final Context context;
    private final EncodeSizeCalculator streamSession;
    private ProviderListener listener;
    private boolean paused;
    private DeviceProvider audioProvider;
    private DeviceProvider videoProvider;
    private DeviceProvider inputProvider;
    private DeviceProvider systemProvider;
    private DeviceProvider inventoryProvider;
    private DeviceProvider[] providers = new DeviceProvider[0];
    private boolean pendingUpdate;

    public ProviderManager(Context context, Handler handler, EncodeSizeCalculator streamSession) {
        this.handler = handler;
        this.context = context;
        this.streamSession = streamSession;
    }

    /**
     * While paused, any number of refresh requests collapse into one update that runs on resume().
     */
    private void refreshProviders() {
        if (paused) {
            pendingUpdate = true;
        } else {
            selectProviders();
            if (null != listener) {
                listener.onProvidersChanged(this);
            }
        }
    }

    /**
     * The array order is the priority order. A provider that is not ready is skipped, and one
     * provider may fill several roles.
     */
    private void selectProviders() {
        DeviceProvider audio = null;
        DeviceProvider video = null;
        DeviceProvider input = null;
        DeviceProvider system = null;
        DeviceProvider inventory = null;
        for (DeviceProvider provider : providers) {
            final DeviceInfo info = provider.getDeviceInfo();
            if (info.isReady()) {
                if (null == audio && info.supportsAudio) {
                    audio = provider;
                }
                if (null == video && info.supportsVideo) {
                    video = provider;
                }
                if (null == input && info.supportsInput) {
                    input = provider;
                }
                if (null == system && info.supportsSystem) {
                    system = provider;
                }
                if (null == inventory && info.supportsInventory) {
                    inventory = provider;
                }

            }
        }
        audioProvider = audio;
        videoProvider = video;
        inputProvider = input;
        systemProvider = system;
        inventoryProvider = inventory;
        logger.info("Provider audio:{} video:{} input:{} system:{} inventory:{}",
                audio != null ? audio.getName() : "N/A",
                videoProvider != null ? videoProvider.getName() : "N/A",
                inputProvider != null ? inputProvider.getName() : "N/A",
                systemProvider != null ? systemProvider.getName() : "N/A",
                inventoryProvider != null ? inventoryProvider.getName() : "N/A");
    }

    /**
     * A new control object is created on each call. The same holds for the other getters below.
     */
    @Override
    public RebootHandler getRebootHandler() {
        return systemProvider != null ? systemProvider.createSystemControl() : null;
    }

    @Override
    public VirtualDeviceInfo getDeviceInfo() {
        return inventoryProvider != null ? inventoryProvider.createSystemInfo() : null;
    }

    @Override
    public AudioSource getDisplayInfo() {
        return audioProvider != null ? audioProvider.createAudioCapture() : null;
    }

    /**
     * The parameter order is height, then width. Neither value is used here.
     */
    @Override
    public DisplayMirror createMirror(int height, int width) {
        if (null == videoProvider) {
            logger.error("No video provider available");
            return null;
        } else {
            // When the cached video provider is no longer ready, reselect synchronously. If
            // paused, this only marks an update as pending and the old provider is kept.
            final DeviceInfo videoInfo = videoProvider.getDeviceInfo();
            if (videoInfo.isReady() && videoInfo.supportsVideo) {
                /* we were ready */
            } else {
                refreshProviders();
                if (null == videoProvider) {
                    logger.error("No video provider available");
                    return null;
                }
            }
        }
        final SurfaceHolderCallback source = videoProvider.createVideoSource(context);
        if (null == source) {
            logger.error("unable to create video source");
            return null;
        }
        DisplayMirror result = new DisplayMirror((DisplayManager) context.getSystemService(
                Context.DISPLAY_SERVICE), streamConfig, streamSession, source, new Handler());
        return result;
    }

    @Override
    public EventSink getEventSink() {
        return inputProvider != null ? inputProvider.createInputInjector() : null;
    }

    /**
     * The selected input provider's info, or null when no provider handles input.
     */
    public DeviceInfo getInputInfo() {
        return inputProvider != null ? inputProvider.getDeviceInfo() : null;
    }

    /**
     * The set drops duplicates when one provider fills several roles. The result order is
     * unspecified.
     */
    public List<DeviceInfo> getProviderInfos() {
        Set<DeviceProvider> providerSet = new HashSet<DeviceProvider>();
        if (null != audioProvider) {
            providerSet.add(audioProvider);
        }
        if (null != videoProvider) {
            providerSet.add(videoProvider);
        }
        if (null != inputProvider) {
            providerSet.add(inputProvider);
        }
        if (null != systemProvider) {
            providerSet.add(systemProvider);
        }
        if (null != inventoryProvider) {
            providerSet.add(inventoryProvider);
        }
        List<DeviceInfo> result = new ArrayList<DeviceInfo>();
        for (DeviceProvider provider : providerSet) {
            result.add(provider.getDeviceInfo());
        }
        return result;
    }

    /**
     * Covers every registered provider, ready or not, in registration order.
     */
    public DeviceInfo[] getProviderInfoArray() {
        DeviceInfo[] ret = new DeviceInfo[providers.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = providers[i].getDeviceInfo();
        }
        return ret;
    }

    /**
     * Posted to the handler so that selection and listener calls run on its thread, whatever
     * thread requests it.
     */
    public void requestRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshProviders();
            }
        });
    }

    public void pause() {
        logger.trace("");
        this.paused = true;
        for (DeviceProvider provider : providers) {
            provider.pause();
        }
    }

    public void resume() {
        logger.trace("");
        this.paused = false;
        for (DeviceProvider provider : providers) {
            provider.resume();
        }
        if (pendingUpdate) {
            pendingUpdate = false;
            refreshProviders();
        }
    }

    public void setListener(ProviderListener listener) {
        this.listener = listener;
    }

    /**
     * Selects immediately, regardless of pause, and does not notify the listener.
     */
    public void setProviders(DeviceProvider... providers) {
        this.providers = providers;
        selectProviders();
    }

    /**
     * The codec factory is also pushed into streamSession. Returns this for chaining.
     */
    public ProviderManager setStreamConfig(CodecFactory streamConfig) {
        this.streamConfig = streamConfig;
        streamSession.setCodecFactory(streamConfig);

        return this;
    }

    /**
     * Starts providers in registration order.
     */
    public void start() {
        logger.trace("");
        for (DeviceProvider provider: providers) {
            provider.start();
        }
    }

    public void stop() {
        logger.trace("");
        for(DeviceProvider provider: providers) {
            provider.stop();
        }
    }
}
