/*
 * Holds the per-login state of an agent session in public mutable fields, created only through a
 * builder whose build() copies its working instance. Sessions write these fields directly during
 * login and in callbacks, while getCapability, isNameChanged and updateForceAuth derive values
 * from them.
 */
package com.galsario.streamer.agent;

import android.text.TextUtils;

import com.galsario.braravik.json.BraravikCommandJson;
import com.galsario.braravik.json.BraravikPolicysJson;
import com.galsario.braravik.json.BraravikServerJson;
import com.galsario.braravik.json.BraravikServiceTokenJson;

import java.util.List;

public class SessionConfig {
    public String title;
    public long capability;
    public String devName;
    public int forceAuth;
    public int interfaceType;
    // Period of send streaming heartbeat
    public int heartbeatPeriod;
    public int sessionPeriod;
    public int relayPeriod;
    public BraravikServiceTokenJson serviceToken;
    public BraravikPolicysJson policy;
    public List<BraravikCommandJson> commands;
    public BraravikServerJson server;
    public String accessToken;

    /**
     * Keeps only the low four bits: 2147484801 (0x80000481) gives 1.
     */
    public final long getCapability() {
        return this.capability & 0xf;
    }

    /**
     * True when devName differs from the name stored in policy. Any exception while walking that
     * chain, such as a null policy before the first fetch, counts as unchanged and gives false.
     */
    public final boolean isNameChanged() {
        boolean changed;
        try {
            changed = !TextUtils.equals(policy.getPolicy().getDevName().getSetting(), devName);
        } catch (Exception ignored) {
            changed = false;
        }
        return changed;
    }

    /**
     * Any non-empty seed gives 4; null or an empty string gives 0.
     */
    public final void updateForceAuth(String seed) {
        if (!TextUtils.isEmpty(seed)) {
            this.forceAuth = 4;
        } else {
            this.forceAuth = 0;
        }
    }

    /**
     * Private, so instances come only from the builder.
     */
    private SessionConfig() {
    }

    /**
     * Shallow copy: the token, policy, command list and server objects are shared with the source.
     */
    private SessionConfig(SessionConfig src) {
        this.title = src.title;
        this.capability = src.capability;
        this.devName = src.devName;
        this.forceAuth = src.forceAuth;
        this.interfaceType = src.interfaceType;
        this.heartbeatPeriod = src.heartbeatPeriod;
        this.sessionPeriod = src.sessionPeriod;
        this.relayPeriod = src.relayPeriod;
        this.serviceToken = src.serviceToken;
        this.policy = src.policy;
        this.commands = src.commands;
        this.server = src.server;
        this.accessToken = src.accessToken;
    }

    /**
     * Each setter returns the builder for chaining. build() may be called repeatedly, and each
     * call yields a separate instance holding the current values, though referenced objects stay
     * shared.
     */
    public static class SessionConfigBuilder {
        private SessionConfig config;

        public SessionConfigBuilder() {
            config = new SessionConfig();
        }

        public SessionConfig build() {
            return new SessionConfig(this.config);
        }

        public SessionConfigBuilder setTitle(String title) {
            config.title = title;
            return this;
        }

        public SessionConfigBuilder setCommands(List<BraravikCommandJson> commands) {
            config.commands = commands;
            return this;
        }

        public SessionConfigBuilder setDevName(String devName) {
            config.devName = devName;
            return this;
        }

        public SessionConfigBuilder setForceAuth(int forceAuth) {
            config.forceAuth = forceAuth;
            return this;
        }

        public SessionConfigBuilder setHeartbeatPeriod(int period) {
            config.heartbeatPeriod = period;
            return this;
        }

        public SessionConfigBuilder setRelayPeriod(int period) {
            config.relayPeriod = period;
            return this;
        }

        public SessionConfigBuilder setSessionPeriod(int period) {
            config.sessionPeriod = period;
            return this;
        }

        public SessionConfigBuilder setInterfaceType(int interfaceType) {
            config.interfaceType = interfaceType;
            return this;
        }

        public SessionConfigBuilder setPolicy(BraravikPolicysJson policy) {
            config.policy = policy;
            return this;
        }

        public SessionConfigBuilder setAccessToken(String accessToken) {
            config.accessToken = accessToken;
            return this;
        }

        public SessionConfigBuilder setServer(BraravikServerJson server) {
            config.server = server;
            return this;
        }

        public SessionConfigBuilder setServiceToken(BraravikServiceTokenJson serviceToken) {
            config.serviceToken = serviceToken;
            return this;
        }

        public SessionConfigBuilder setCapability(long capability) {
            config.capability = capability;
            return this;
        }
    }
}
