/*
 * Implements the same session lifecycle hooks as the JSON handler over an XML heartbeat API. Each
 * report is a HeartbeatTask tagged with a code (conn, disconn, shutdown, ifcfg, synchb or init)
 * and the auth response's forceAuth value, and relay lookups are RelayTasks. Tasks given this
 * listener come back through onTaskFinished and are dispatched by type; requests that are not
 * immediate go through a RequestWaiter. The refresh, stop-relay and file-transfer hooks do nothing
 * here.
 */
package com.galsario.streamer.service;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import braravik.core.DeviceType;
import app.braravik.config.ApiConfig;
import app.braravik.request2.ApiTask;
import app.braravik.legacy.api.request.HeartbeatTask;
import app.braravik.request2.RelayTask;
import app.braravik.legacy.api.request.RequestWaiter;

import com.galsario.remote.braravik2.xml.BraravikHeartbeatOptions;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatPolicyXML;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatXML;
import com.galsario.remote.braravik2.xml.BraravikRelayXML;
import com.galsario.streamer.BraravikContextWrapper;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.agent.AgentAuth2;
import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.streamer.utils.InputValidator2;
import com.galsario.streamer.utils.NetworkUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.slf4j.Logger;

public class LegacyHeartbeatHandler extends CloudServiceBase implements ApiTask.TaskListener {

    private final Context context;
    /**
     * The local device type; its category fills the server-side os field of conn reports.
     */
    private final DeviceType deviceType;
    /**
     * Supplies the account name sent as s_name.
     */
    private final SettingsAccess settings;
    private final AgentAuth2 agentAuth;
    /**
     * Passed to every task, and the source of the uuid and client version in conn reports.
     */
    private final ApiConfig apiConfig;

    public LegacyHeartbeatHandler(BraravikContextWrapper settings, AgentAuth2 agentAuth,
                                  Looper looper,
                                  SessionListener listener, SettingsAccess settingsAccess, Logger logger) {
        super(looper, listener, logger);
        this.context = settings.getContext();
        this.apiConfig = settings.getConfig();
        this.deviceType = settings.getSettings();
        this.settings = settingsAccess;
        this.agentAuth = agentAuth;
    }

    /**
     * Gates every retry in handleRelayResponse.
     */
    private boolean isNetworkConnected() {
        return NetworkUtils.isNetworkConnected(context);
    }

    /**
     * Each failure status handled (4, 7, 12, 8, 9) retries the relay lookup after a random delay
     * scaled by 1000, but only while the network is connected. Unlike the JSON handler, no backoff
     * variant is used, and status 2 posts the endpoint without signalling relay ready.
     */
    private void handleRelayResponse(final RelayTask task, final int status) {
        // status 2 carries the relay result
        switch (status) {
            case 4:
                if (isNetworkConnected()) {
                    scheduleRelayGet(randomRetryDelayAlt() * 1000);
                }
                break;
            case 7:
            case 12:
                if (isNetworkConnected()) {
                    scheduleRelayGet(randomRetryDelayAlt() * 1000);
                }
                break;
            case 8:
            case 9:
                if (isNetworkConnected()) {
                    scheduleRelayGet(randomRetryDelayAlt() * 1000);
                }
                break;
            case 3:
                notifyReady();
                break;
            case 2:
                InetSocketAddress entry;
                String relayKey = null;
                try {
                    // The relay IP is resolved before the isUseApiAddr branch, so an unresolvable
                    // IP falls to the outer catch even when the API host would have replaced it.
                    BraravikRelayXML relay = task.getRelay();
                    InetAddress relayAddr = InetAddress.getByName(relay.getIP());
                    int relayPort = relay.getPort();
                    relayKey = relay.getKey();

                    // With this flag the relay is the API server: host and port come from
                    // serverUri. If the host lookup fails, the relay IP already resolved is kept.
                    // A URI without an explicit port yields -1, which the check below turns into
                    // 443.
                    if (relay.isUseApiAddr()) {
                        String apiHost = task.getConfig().serverUri.getHost();
                        relayPort = task.getConfig().serverUri.getPort();

                        try {
                            relayAddr = InetAddress.getByName(apiHost);
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        }

                        // Validation runs after resolution. If it throws, the outer catch posts a
                        // null entry.
                        InputValidator2.validateHost(apiHost);
                    }

                    // Unlike the JSON handler, port 0 is replaced by 443 as well.
                    if (relayPort <= 0) {
                        logger.warn("missing port in relay info");
                        relayPort = 443;
                    }
                    entry = new InetSocketAddress(relayAddr, relayPort);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    entry = null;
                }

                // No fqdn is read from the XML relay, so null is passed.
                postRelayServer(entry, relayKey, null);
                break;
            default:
                break;
        }
    }

    // SessionListener interface

    @Override
    protected void onSessionStart(SessionInfo sessionInfo, PeerInfo peerInfo, ServerAccount acc) {
        // Uses the same peer check as the JSON handler. When it passes, a conn report pairs the
        // client's product id, udid, version, os category and name with the server's uuid,
        // version, os category and account name.
        int conntype = sessionInfo.connectionType;

        BraravikHeartbeatXML.SessionConnInfoXML info;
        HeartbeatTask task;
        if (!TextUtils.isEmpty(peerInfo.udid) && !TextUtils.isEmpty(peerInfo.os) && !TextUtils.isEmpty(peerInfo.version)
                && (!TextUtils.isEmpty(peerInfo.productId) || acc.isOnPremises())) {
            // peerInfo.os must be a numeric type id; a non-numeric value makes parseInt throw out
            // of this method.
            DeviceType info1 = DeviceType.fromTypeId(Integer.parseInt(peerInfo.os));
            info = new BraravikHeartbeatXML.SessionConnInfoXML();
            info.conntype = conntype;
            info.c_spid = peerInfo.productId;
            info.c_udid = peerInfo.udid;
            info.c_ver = peerInfo.version;
            info.c_os = String.valueOf(info1.category);

            info.c_name = sessionInfo.peerName;

            DeviceType info2 = deviceType;
            info.s_uuid = apiConfig.uuid;
            info.s_ver = apiConfig.clientVersion;
            info.s_os = String.valueOf(info2.category);
            info.s_name = settings.getAccountName();
            logger.trace("Try to send session conn heartbeat [{}]", info.toString());
            task = new HeartbeatTask(apiConfig, BraravikHeartbeatXML.Code.conn, info, agentAuth.getResponse().forceAuth);
        } else {
            task = null;
        }

        if (task != null) {
            task.setListener(this);
            task.start();
        }
    }

    @Override
    protected void onSessionLog(SessionInfo sessionInfo, PeerInfo peerInfo, String sessionToken) {
        // Every session log sends a disconn report; the session info, peer and token are not used.
        logger.trace("Try to send session disconn heartbeat");
        HeartbeatTask task = new HeartbeatTask(apiConfig, BraravikHeartbeatXML.Code.disconn, agentAuth.getResponse().forceAuth);
        task.setListener(this);
        task.start();
    }

    @Override
    protected void onFileTransfer(SessionInfo sessionInfo, PeerInfo peerInfo, String sessionToken, SessionFileTransferLog info) {

    }

    @Override
    public void onRefreshStream() {
    }

    @Override
    public void onStopStream() {
        // Started without a listener, so the shutdown result is never handled.
        HeartbeatTask task = new HeartbeatTask(apiConfig, BraravikHeartbeatXML.Code.shutdown, agentAuth.getResponse().forceAuth);
        task.start();
    }

    @Override
    public void onStopRelay() {
    }

    @Override
    protected void onNetworkChanged(boolean force, String sessionToken, int port, List<NetworkUtils.AddressInfo> info) {
        // The ifcfg report carries the session token and port rather than the address list. When
        // forced, it starts without a listener and its result is ignored; otherwise the waiter
        // reports it to this listener.
        HeartbeatTask task = new HeartbeatTask(apiConfig, BraravikHeartbeatXML.Code.ifcfg, sessionToken, port, agentAuth.getResponse().forceAuth);

        if (force) {
            task.start();
        } else {
            final RequestWaiter waiter = new RequestWaiter(task);
            waiter.setListener(this);
            waiter.start();
        }
    }

    // ApiTask.TaskListener interface

    @Override
    public void onTaskFinished(final ApiTask task, final int status, boolean completed) {
        // Incomplete results are dropped before dispatch.
        if (!completed) return;

        if (task instanceof HeartbeatTask) {
            handleHeartbeatResponse((HeartbeatTask) task, status);
        } else if (task instanceof RelayTask) {
            handleRelayResponse((RelayTask) task, status);
        }
    }

    /**
     * On status 2, conn and synchb responses update the file-transfer state, which defaults to
     * disabled when the policy or flag is absent; for example, a conn response with no policy
     * sends false. Any response with options reschedules the three periods, and a conn response
     * also schedules session id 0. Every status other than 2 or 3 backs off.
     */
    public void handleHeartbeatResponse(HeartbeatTask task, int status) {
        // status 2 carries the heartbeat result
        switch (status) {
            case 3:
                notifyReady();
                break;
            case 2:
                BraravikHeartbeatPolicyXML policy = task.getPolicy();
                BraravikHeartbeatXML.Code code = task.getCode();
                logger.debug("Code:{}", code);
                if (BraravikHeartbeatXML.Code.conn == code || BraravikHeartbeatXML.Code.synchb == code) {
                    boolean enableFileTransfer = false;
                    if (policy != null) {
                        Boolean isEnable = policy.isEnableFileTransfer();
                        if (isEnable != null)
                            enableFileTransfer = isEnable.booleanValue();
                    }
                    notifyDeviceState(enableFileTransfer);
                }
                BraravikHeartbeatOptions options = task.getOptions();
                if (options != null) {
                    scheduleRelayUpdate(options.getHb_period(),
                            options.getHb_relay_period(),
                            options.getHb_session_period());
                }

                if (BraravikHeartbeatXML.Code.conn == code) {
                    scheduleSessionId(0);
                }
                break;
            default:
                backoffInterval();
                break;
        }
    }

    @Override
    public void onRelayRequest(boolean now) {
        // Its result comes back to onTaskFinished and handleRelayResponse, either directly or
        // through the waiter.
        ApiTask task = new RelayTask(apiConfig);
        if (now) {
            task.setListener(this);
            task.start();
        } else {
            final RequestWaiter waiter = new RequestWaiter(task);
            waiter.setListener(this);
            waiter.start();
        }
    }

    @Override
    protected void sendHeartbeat() {
        // A periodic synchb heartbeat, whose result drives interval rescheduling in
        // handleHeartbeatResponse.
        int forceAuth = agentAuth.getResponse().forceAuth;

        HeartbeatTask task = new HeartbeatTask(apiConfig, BraravikHeartbeatXML.Code.synchb, forceAuth);
        task.setListener(this);
        task.start();
    }

    @Override
    public void onSrsInitRequest(boolean now, String ip, int port) {
        // An empty ip or port 0 skips the init report.
        if (TextUtils.isEmpty(ip) || (port) == 0)
            return;

        HeartbeatTask task = new HeartbeatTask(apiConfig, BraravikHeartbeatXML.Code.init, ip, port, agentAuth.getResponse().forceAuth);
        // The device serial is used as the session id of the init report.
        task.setSessionId(DeviceInfo.getSerial());
        if (now) {
            task.setListener(this);
            task.start();
        } else {
            final RequestWaiter waiter = new RequestWaiter(task);
            waiter.setListener(this);
            waiter.start();
        }
    }

}
