package com.galsario.streamer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.galsario.streamer.platform.DeviceInfo;
import com.galsario.streamer.platform.PlatformType;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.service.SettingsAccess.AccountType;
import com.galsario.streamer.service.SessionInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds to StreamerService when constructed. Setters called before the binding completes keep
 * their value in a pending field, and onServiceConnected replays it. Status callbacks are posted
 * to the handler's looper.
 */
@UiThread
public class StreamerConnector {
    private static final ServiceInfo2 defaultConfig = new ServiceInfo2.ServiceInfoBuilder().build();

    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    private final Context context;
    private final ServiceBinding connection = new ServiceBinding();

    private String pendingDeviceName;
    private String pendingSecurityCode;
    private Long pendingIdleTimeout;
    private AccountType pendingCodecType;
    private Point pendingResolution;
    private Integer pendingQuality;
    private boolean pendingStartPolling;
    private Boolean pendingAudioDirection;
    private Boolean pendingSecuritySpid;
    private StreamerService service;
    private StreamerGlobal streamerGlobal;// to query running state.
    private final Handler handler;

    private ServiceInfo2 currentConfig = defaultConfig;

	public static void sendCommand(Context context, int result_code, Intent data) {
        StreamerService.startMediaProjection (context, result_code, data);
    }

	public static void sendSimpleCommand(Context context, int result_code) {
        StreamerService.sendPermissionResponse(context, result_code);
    }

	/**
	 * These static actions go through startService intents and need no binding.
	 */
	public static void startServer(Context context){
		final Intent intent = new Intent(context, StreamerService.class);
		intent.setAction("com.galsario.streamer.action.START_SERVER");
		context.startService(intent);
	}
	
	public static void stopServer(Context context){
		final Intent intent = new Intent(context, StreamerService.class);
		intent.setAction("com.galsario.streamer.action.STOP_SERVER");
		context.startService(intent);
	}
	
	public static void stopSession(Context context){
		final Intent intent = new Intent(context, StreamerService.class);
		intent.setAction("com.galsario.streamer.action.STOP_SESSION");
		context.startService(intent);
	}
	
	public static void closeService(Context context){
		final Intent intent = new Intent(context, StreamerService.class);
		intent.setAction("com.galsario.streamer.action.CLOSE");
		context.startService(intent);
	}
	
	/**
	 * Sets the audio direction; kept pending while the service is not bound.
	 * @param enabled
	 */
	public void setAudioDirection(boolean enabled){
		// The value is cleared only after delivery, so an unbound call keeps it pending.
		pendingAudioDirection = enabled;

		if (null != service) {
			service.setEnabled(pendingAudioDirection);
			pendingAudioDirection = null;
		} else {
			logger.warn("pending audio direction");
		}
	}
	
	public void setCodecType(final AccountType typeId){
		pendingCodecType = typeId;

		if (null != service) {
			service.setStreamerType(pendingCodecType);
			pendingCodecType = null;
		} else {
			logger.warn("pending codec type");
		}
	}
	
	public void setDeviceName(String name) {
        pendingDeviceName = name;

        if (null != service) {
			service.setDeviceName(pendingDeviceName);
			pendingDeviceName = null;
		} else {
			logger.warn("pending setDeviceName, because service haven't bind yet.");
		}
    }
	
	public void setQuality(int quality){
		pendingQuality = quality;

		if (null != service) {
			service.setQuality(pendingQuality);
			pendingQuality = null;
		} else {
			logger.warn("pending quality");
		}
	}
	
	public void setResolution(final Point resolution){
		pendingResolution = resolution;

		if (null != service) {
			service.setPreferResolution(pendingResolution);
			pendingResolution = null;
		} else {
			logger.warn("pending resolution");
		}
	}
	
	public void setSecurityCode(String code) {
        pendingSecurityCode = code;

        if (null != service) {
			service.scheduleDeviceName (pendingSecurityCode);
			pendingSecurityCode = null;
		} else {
			logger.warn("pending setSecurityCode, because service haven't bind yet.");
		}
    }

	/**
	 * A null timeout reaches the service as 0.
	 */
	public void setSessionIdleTimeout(final Long timeoutSec){
		logger.debug("timeoutSec:{}", timeoutSec);
		pendingIdleTimeout = timeoutSec;

		if (null != service) {
			service.setTimeout(timeoutSec == null ? 0 : timeoutSec);
			pendingIdleTimeout = null;
		} else {
			logger.warn("pending setSessionIdleTimeout, because service haven't bind yet.");
		}
	}
	
	/**
	 * Requires a bound service; unlike the setters, nothing is queued here.
	 */
	public void startConfigPolling(){
        final Intent intent = new Intent(context, StreamerService.class);
        intent.setAction("ACTION_START_CONFIG_POLLING");
        service.startService(intent);
	}
	
	/**
	 * The flag stays true until a bound service receives the call.
	 */
	public void startPolling(){
		pendingStartPolling = true;

		if (null != service) {
			service.updateSerialNumber();
			pendingStartPolling = false;
		}
	}

	/**
	 * unbindService throws IllegalArgumentException when nothing is bound. Catching it means a
	 * repeated disconnect only logs, and service is cleared either way.
	 */
	public final void disconnect(){
		try {
			if(null != service){
				service.removeListener(connection);
			}

			context.unbindService(connection);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		service = null;
		streamerGlobal = null;
	}

    public void setEnableSecuritySpid(Boolean securitySpid) {
        pendingSecuritySpid = securitySpid;
        if (null != service) {
            service.scheduleForceAuth(pendingSecuritySpid);
            pendingSecuritySpid = null;
        } else {
            logger.warn("pending enableSecuritySPID, because service haven't bind yet.");
        }
    }

    /**
     * Must run on a thread with a Looper, since callbacks are posted to it.
     */
    public StreamerConnector(final Context context){
        this(context, Looper.myLooper());
    }

	/**
	 * The binding completes asynchronously, so service is still null when the constructor returns.
	 * BIND_AUTO_CREATE creates the service if it is not running.
	 */
	public StreamerConnector(final Context context, final Looper looper){
		this.context = context;
		final Intent intent = new Intent(context, StreamerService.class);
		handler = new Handler(looper);

		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Hook for subclasses; empty by default.
	 */
	@UiThread
	public void onServiceBound(final ComponentName name, final StreamerGlobal streamerGlobal) {
	}

	@UiThread
	public void onServiceUnbound(final ComponentName name) {}

	@UiThread
	public void onConfigChanged(final ServiceInfo2 configs) {}

	@UiThread
	public void onStateChanged(final SessionInfo info) {}

	// callbacks

	private final class ServiceBinding implements ServiceConnection, StreamerService.StatusListener {
		@Override
		public void onStatusChanged(final ServiceInfo2 configs) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// currentConfig changes on the handler thread, together with the callback.
					currentConfig = configs;
					onConfigChanged(currentConfig);
				}
			});
		}

		@Override
		public void onSessionChanged(final SessionInfo infos) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onStateChanged(infos);
				}
			});
		}

		// ServiceConnection interface
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service's binder must be a StreamerGlobal, or this cast throws.
			streamerGlobal = (StreamerGlobal) service;
			StreamerConnector.this.service = (StreamerService) streamerGlobal.getService();
			StreamerConnector.this.service.addListener(this);

			// Read synchronously, so getConfig() is current before any posted callback runs.
			currentConfig = StreamerConnector.this.service.getServiceStatus();
			// notify the configuration and the state at the first time.
			final StreamerGlobal global = streamerGlobal;
			handler.post(new Runnable() {
				@Override
				public void run() {
					onConfigChanged(currentConfig);
					onStateChanged(global.getState());
				}
			});

			// service is set by now, so each setter delivers its value and clears the pending
			// field. Replay order: device name, security code, polling, idle timeout, codec,
			// resolution, quality, audio direction, security SPID.
			if (null != pendingDeviceName) {
				setDeviceName(pendingDeviceName);
			}

			if (null != pendingSecurityCode) {
				setSecurityCode(pendingSecurityCode);
			}

			if (pendingStartPolling) {
				startPolling();
			}

			if (null != pendingIdleTimeout) {
				setSessionIdleTimeout(pendingIdleTimeout);
			}
			
			if (null != pendingCodecType) {
				setCodecType(pendingCodecType);
			}

			if (null != pendingResolution) {
				setResolution(pendingResolution);
			}

			if (null != pendingQuality) {
				setQuality(pendingQuality);
			}

			if (null != pendingAudioDirection) {
				setAudioDirection(pendingAudioDirection);
			}

			if (null != pendingSecuritySpid) {
				setEnableSecuritySpid(pendingSecuritySpid);
			}

			// Runs synchronously. The initial onConfigChanged and onStateChanged calls were only
			// posted, so on the same looper they arrive after this hook.
			onServiceBound(className, streamerGlobal);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Falls back to the empty default configuration until the next connect.
			currentConfig = defaultConfig;
			onServiceUnbound(name);
			if (null != service) {
				service.removeListener(connection);
			}
			service = null;
			streamerGlobal = null;
		}
	}

	public StreamerService getService(){
		return service;
	}
	
	public @NonNull ServiceInfo2 getConfig() {
		return currentConfig;
	}

	/**
	 * Returns 0 when unbound or inactive. startTime is on the uptimeMillis clock, e.g. uptime
	 * 50000 with start 20000 gives 30000 ms.
	 */
	public long getUptimeMillis() {
		if (null != streamerGlobal) {
			SessionInfo state = streamerGlobal.getState();
			if (state.isActive()) {
				return SystemClock.uptimeMillis () - state.startTime;
			}
		}
		return 0;
	}

	public static class LaunchTarget {
		public final PlatformType type;
		public final String className;
		public final Intent intent;

		public LaunchTarget(PlatformType type, String className) {
			this.type = type;
			this.className = className;
			this.intent = null;
		}

		public LaunchTarget(PlatformType type, Intent intent) {
			this.type = type;
			this.intent = intent;
			this.className = null;
		}
	}

	/**
	 * Tries KNOX first, then ZEBRA, which also needs the target package, then PLATFORM_SERVICE. A
	 * launch intent wins when the provider is not ready; otherwise the add-on package applies only
	 * when the target package is absent.
	 */
	public @Nullable LaunchTarget findLaunchTarget(){
		// pick a target
		DeviceInfo deviceInfo = findProvider(PlatformType.KNOX);
		if (null == deviceInfo || !deviceInfo.config.getSdkAtLeast18()) {
			deviceInfo = findProvider(PlatformType.ZEBRA);
			if (null == deviceInfo
					|| !deviceInfo.config.getSdkAtLeast18()
					|| !deviceInfo.hasTargetPackage())
				deviceInfo = findProvider(PlatformType.PLATFORM_SERVICE);
		}

		if (null == deviceInfo) {
			return null;
		}

		if (deviceInfo.isNotReady() && null != deviceInfo.launchIntent) {
			return new LaunchTarget(deviceInfo.config.platform, deviceInfo.launchIntent);
		}

		return !deviceInfo.hasTargetPackage() && null != deviceInfo.config.addonPackage
				? new LaunchTarget(deviceInfo.config.platform, deviceInfo.config.addonPackage)
				: null;
	}

	/**
	 * Returns the first provider matching platform in the current config. While unbound, that is
	 * the default configuration.
	 */
	public DeviceInfo findProvider(PlatformType platform){
		final ServiceInfo2 wrapper = getConfig();
		for (DeviceInfo info : wrapper.providers){
			if (info.config.platform == platform) {
				return info;
			}
		}

		return null;
	}

	public boolean isServiceBound(){
		return null != service;
	}

}
