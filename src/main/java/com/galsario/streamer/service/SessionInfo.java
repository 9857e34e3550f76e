package com.galsario.streamer.service;

import android.os.SystemClock;

import com.galsario.streamer.StreamerService;

import braravik.core.DeviceType;

/**
 * Immutable snapshot of one session. The builder is mutable, and every build, start, pause or stop
 * copies its current values.
 */
public class SessionInfo {
    public final String account;
    public final String peerName;
    public final StreamerService.SessionStatus state;

    public final int    connectionType;
    public final int    authType;

    public final Boolean dynamicResolution;
    public final Boolean hasVoice;

    public final String peerAccount;
    public final String peerDisplayName;
    public final String peerId;

    public final int    peerOs;
    public final String peerVersion;
    public final long   startTime;

    /**
     * Requires an active session and a connectionType of 6.
     */
    public boolean isActiveDirect() {
        return this.isActive() && (this.connectionType == 6);
    }

    /**
     * A paused session still counts as active.
     */
    public boolean isActive() {
        return state == StreamerService.SessionStatus.STATUS_SESSION_START ||
                state == StreamerService.SessionStatus.STATUS_SESSION_PAUSED;
    }

    @Override
    public String toString() {

        return new StringBuffer()
                .append("<").append(Integer.toHexString(hashCode())).append(" account:[" + account + "]")
                .append(" peerName:[" + peerName + "]")
                .append(" peerAccount:[" + peerAccount + "]")
                .append(" peerDisplayName:[" + peerDisplayName + "]")
                .append(" peerID:[" + peerId + "]")
                .append(" peerOS:"  + peerOs)
                .append(" peerVersion:[" + peerVersion + "]")
                .append(" connectionType:" + connectionType)
                .append(" authType:" + Integer.toHexString(authType))
                .append(" state:" + state)
                .append(" startTime:" + startTime)
                .append(" hasDynamicResolution:" + dynamicResolution)
                .append(">").toString();
    }

    private SessionInfo(SessionInfoBuilder builder) {
        account = builder.account;
        peerName = builder.peerName;
        state = builder.state;

        connectionType = builder.connectionType;
        authType = builder.authType;

        peerAccount = builder.peerAccount;
        peerDisplayName = builder.peerDisplayName;
        peerId = builder.peerId;
        peerOs = builder.peerOs;
        peerVersion = builder.peerVersion;
        startTime = builder.startTime;

        dynamicResolution = builder.dynamicResolution;
        hasVoice = builder.hasVoice;
    }

    public static class SessionInfoBuilder {
        private String account;
        private String peerName;
        private StreamerService.SessionStatus state;

        private int    connectionType;
        private int    authType;

        /**
         * Boxed so that null can mean not yet reported. stop resets dynamicResolution to null.
         */
        private Boolean dynamicResolution;
        private Boolean hasVoice;

        private String peerAccount;
        private String peerDisplayName;
        private String peerId;

        private int    peerOs;
        private String peerVersion;
        private long   startTime;

        /**
         * Any failure, including null or non-numeric input such as "abc", yields
         * DeviceType.UNDEFINED's id instead of throwing.
         */
        private static int parseIntOrUndefined(String number) {
            try {
                return Integer.parseInt(number);
            } catch (Throwable t) {
                return DeviceType.UNDEFINED.typeId;
            }
        }

        /**
         * A fresh builder starts stopped, with no start time and no peer data.
         */
        public SessionInfoBuilder() {
            state = StreamerService.SessionStatus.STATUS_SESSION_STOP;
        }

        public void setState(StreamerService.SessionStatus state) {
            this.state = state;
        }

        public SessionInfo build() {
            return new SessionInfo(this);
        }

        public SessionInfo pause() {
            state = StreamerService.SessionStatus.STATUS_SESSION_PAUSED;
            return build();
        }

        /**
         * Unlike startSession, this keeps the start time and peer data, so resuming from pause
         * keeps the original session's values.
         */
        public SessionInfo start() {
            state = StreamerService.SessionStatus.STATUS_SESSION_START;
            return build();
        }

        public SessionInfo startSession() {
            // uptimeMillis stops during deep sleep, so elapsed times computed from it leave out
            // time asleep.
            startTime = SystemClock.uptimeMillis();
            setPeerInfo(null);
            state = StreamerService.SessionStatus.STATUS_SESSION_START;
            return build();
        }

        /**
         * Only dynamicResolution is cleared. Peer data and startTime stay until the next
         * startSession.
         */
        public SessionInfo stop() {
            state = StreamerService.SessionStatus.STATUS_SESSION_STOP;
            dynamicResolution = null;
            return build();
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public void setAuthType(int authType) {
            this.authType = authType;
        }

        public void setConnectionType(int connectionType) {
            this.connectionType = connectionType;
        }

        public void setVoice(boolean hasVoice) {
            this.hasVoice = hasVoice;
        }

        public void setDynamicResolution(boolean hasDynamicResolution) {
            this.dynamicResolution = hasDynamicResolution;
        }

        public void setPeerName(String peerName) {
            this.peerName = peerName;
        }
        public void setPeerInfo(PeerInfo peer) {
            // A null peer resets every peer field, with the OS set to UNDEFINED rather than 0.
            if (peer == null) {
                peerAccount = null;
                peerId = null;
                peerOs = DeviceType.UNDEFINED.typeId;
                peerVersion = null;
                peerDisplayName = null;
            } else {
                // productId becomes peerAccount, and os arrives as text and is parsed.
                peerAccount = peer.productId;
                peerId = peer.udid;
                peerOs = parseIntOrUndefined(peer.os);
                peerVersion = peer.version;
                peerDisplayName = peer.displayName;
            }
        }
    }
}
