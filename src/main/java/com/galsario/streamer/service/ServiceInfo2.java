package com.galsario.streamer.service;

import com.galsario.streamer.StreamerService.ServerStatus;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.platform.DeviceInfo;
import com.galsario.streamer.platform.PlatformType;

/**
 * A snapshot of the streamer service for its screens: the server state, the account, the device
 * providers and the last error.
 */
public class ServiceInfo2 {
    public final ServerStatus state;
    public final ServerAccount account;
    public final boolean enabled;
    /** The device name, as the service last set it. */
    public final String sessionId;
    /** The sharing token. */
    public final String name;
    /** The platform of the first ready provider. */
    public final PlatformType mode;
    public final DeviceInfo[] providers;
    public final int appErrorType;
    public final int errorCode;
    public final int status;

    private ServiceInfo2(ServiceInfoBuilder builder) {
        state = builder.state;
        account = builder.account;
        enabled = builder.enabled;
        sessionId = builder.sessionId;
        name = builder.name;
        providers = builder.providers.clone();
        mode = modeOf(providers);
        appErrorType = builder.appErrorType;
        errorCode = builder.errorCode;
        status = builder.status;
    }

    private static PlatformType modeOf(DeviceInfo[] providers) {
        for (DeviceInfo info : providers) {
            if (info.isReady()) {
                return info.config.platform;
            }
        }
        return PlatformType.UNKNOWN;
    }

    public boolean isStarted() {
        return state == ServerStatus.STATUS_SERVER_STARTED;
    }

    public boolean isInitialized() {
        return state != ServerStatus.STATUS_SERVER_UNINITED;
    }

    public boolean isStopped() {
        return state == ServerStatus.STATUS_SERVER_STOP || state == ServerStatus.STATUS_SERVER_QUIT;
    }

    public static class ServiceInfoBuilder {
        private ServerStatus state = ServerStatus.STATUS_SERVER_UNINITED;
        private ServerAccount account;
        private boolean enabled;
        private String sessionId;
        private String name;
        private DeviceInfo[] providers = new DeviceInfo[0];
        private int appErrorType;
        private int errorCode;
        private int status;

        public ServiceInfoBuilder markInited() {
            state = ServerStatus.STATUS_SERVER_INITED;
            return this;
        }

        public ServiceInfoBuilder markStarting() {
            state = ServerStatus.STATUS_SERVER_STARTING;
            return this;
        }

        public ServiceInfoBuilder markStarted() {
            state = ServerStatus.STATUS_SERVER_STARTED;
            return this;
        }

        public ServiceInfoBuilder markStopping() {
            state = ServerStatus.STATUS_SERVER_STOPPING;
            return this;
        }

        public ServiceInfoBuilder markStopped() {
            state = ServerStatus.STATUS_SERVER_STOP;
            return this;
        }

        public ServiceInfoBuilder markQuit() {
            state = ServerStatus.STATUS_SERVER_QUIT;
            return this;
        }

        public ServiceInfoBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public ServiceInfoBuilder setAccount(ServerAccount account) {
            this.account = account;
            return this;
        }

        public ServiceInfoBuilder setErrorInfo(int appErrorType, int errorCode, int status) {
            this.appErrorType = appErrorType;
            this.errorCode = errorCode;
            this.status = status;
            return this;
        }

        public ServiceInfoBuilder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public ServiceInfoBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public ServiceInfoBuilder setProviders(DeviceInfo[] providers) {
            this.providers = providers != null ? providers : new DeviceInfo[0];
            return this;
        }

        public ServiceInfo2 build() {
            return new ServiceInfo2(this);
        }
    }
}
