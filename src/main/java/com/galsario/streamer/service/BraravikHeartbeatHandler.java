/*
 * Drives the cloud session lifecycle over a JSON task API, with every task bound to the shared
 * account. Most requests are started with this object as listener, so their completions come back
 * through onResult, which dispatches by task type to a per-type handler. Each handler switches on
 * an integer status: 2 takes in a usable response (commands, intervals, policy, tokens, relay
 * endpoint), 3 calls notifyReady, and 7 or 8/9 reschedule the same step with a random or backoff
 * delay when requestRelayNow allows. Calls with now or force set start the task directly;
 * otherwise a TaskWaiter's await runs it and the caller waits. ServiceTokenHeartbeatHandler
 * overrides the report factory and the token hooks.
 */
package com.galsario.streamer.service;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import braravik.core.Account2;
import app.braravik.task.BraravikTask;
import app.braravik.task.LogoutTask;
import app.braravik.task.PolicyUpdateRequest;
import app.braravik.task.ServiceTokenTask;
import app.braravik.task.SessionTask;
import app.braravik.task.TaskWaiter;
import app.braravik.core.task.api.BraravikHeartbeatTask;
import app.braravik.task2.NotifyTask;
import app.braravik.task2.RelayInfoTask;
import app.braravik.task2.ServerConfigTask;
import app.braravik.task2.ServerRefreshTask;
import app.braravik.task2.SessionEventTask;
import app.braravik.task2.SessionNodeTask;
import app.braravik.task2.SessionReportTask;

import com.galsario.braravik.json.BraravikCommandJson;
import com.galsario.braravik.json.BraravikHeartbeatJson;
import com.galsario.braravik.json.BraravikNetworkInterfaceJson;
import com.galsario.braravik.json.BraravikPolicysJson;
import com.galsario.braravik.json.BraravikRelayInfoJson;
import com.galsario.braravik.json.BraravikServerJson;
import com.galsario.braravik.json.BraravikServiceTokensJson;
import com.galsario.braravik.json.BraravikSessionNodeJson;
import com.galsario.streamer.BraravikContextWrapper;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.agent.AgentAuth2;
import com.galsario.streamer.utils.ByteUtils;
import com.galsario.streamer.utils.NetworkUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class BraravikHeartbeatHandler extends CloudServiceBase implements BraravikTask.TaskListener {
    /**
     * Every task built here is given this account. onSrsInitRequest writes a new host address into
     * it before building the server JSON from it.
     */
    protected final Account2 account;
    /**
     * Sent as the relay task's proxy host, but only when non-empty.
     */
    private final String displayName;
    private final Context context;
    /**
     * Holds the last auth response, whose policy, service token and interface type feed outgoing
     * requests. applyServiceTokens writes a new token back into it.
     */
    private final AgentAuth2 agentAuth;

    /**
     * Account, display name and context are captured once here and not re-read from settings
     * later.
     */
    public BraravikHeartbeatHandler(BraravikContextWrapper settings, AgentAuth2 agentAuth,
                                  Looper looper,
                                  SessionListener listener, Logger logger) {
        super(looper, listener, logger);

        this.account = settings.getRemoteConfig();
        this.displayName = settings.getDisplayName();
        this.context = settings.getContext();
        this.agentAuth = agentAuth;
    }

    /**
     * Status 2 builds the relay endpoint, posts it and then signals relay ready. Status 7 retries
     * after a random delay and 8/9 after the default backoff, but only when
     * requestRelayNow(status) returns true. Any other status is ignored.
     */
    private void handleRelayInfoResponse(final RelayInfoTask task, final int status) {
        // status 2 carries the relay info
        switch (status) {
            case 2:
                InetSocketAddress entry;
                // These are declared outside the try so that values read before a failure are
                // still posted. For example, if getByName throws, the key and fqdn already read go
                // out together with a null address.
                String relayKey = null;
                String fqdn = null;

                try {
                    BraravikRelayInfoJson.BraravikRelayJson info = task.getRelayJson();
                    String relayAddr = info.getIpAddr();
                    fqdn = info.getFqdn();
                    int relayPort = info.getPort();
                    relayKey = info.getRelayKeySrs();

                    // A null gateway flag counts as false. With the flag set, the endpoint becomes
                    // the host address and port from the task's context, and fqdn is cleared
                    // because the relay's own name no longer applies.
                    if (task.getLastCommand() != null && Boolean.TRUE == task.getLastCommand().isGatewayRelay()) {
                        // relay through the gateway host instead
                        relayAddr = task.getContext().getHostAddr();
                        fqdn = null;
                        relayPort = task.getContext().getHostPort();
                    }

                    InetAddress relayIp = InetAddress.getByName(relayAddr);

                    // Only a negative port is replaced by 443, so a port of -1 becomes 443 while a
                    // port of 0 passes through unchanged.
                    if (relayPort < 0) {
                        logger.warn("missing port in relay info");
                        relayPort = 443;
                    }
                    entry = new InetSocketAddress(relayIp, relayPort);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    entry = null;
                }

                // This runs on every status-2 path, so listeners always get a result; a null entry
                // means the endpoint could not be built.
                postRelayServer(entry, relayKey, fqdn);

                notifyRelayReady();
                break;
            case 3:
                notifyReady();
                break;
            case 7:
                // The delay is scaled by 1000 before scheduling, so a value of 30 becomes 30000.
                if (requestRelayNow(status)) {
                    scheduleRelayGet(randomRetryDelayAlt() * 1000);
                }
                break;
            case 8:
            case 9:
                if (requestRelayNow(status)) {
                    scheduleRelayGet(backoffDefaultAlt() * 1000);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Status 2 applies the piggybacked command without session data and, when the response carries
     * intervals, reschedules the default, relay and session timers. Every status other than 2 or 3
     * calls backoffInterval, whereas the other handlers in this class ignore unknown statuses.
     */
    private void handleHeartbeatResponse(final BraravikHeartbeatTask task, final int status) {
        switch (status) {
            case 3:
                notifyReady();
                break;
            case 2:
                BraravikHeartbeatJson json = task.getHeartbeatJson();
                // The command is applied before the null check on the body, so it takes effect
                // even when the response has no heartbeat JSON.
                applyCommand(task.getLastCommand(), null);
                if (json != null && json.getIntervals() != null) {
                    BraravikHeartbeatJson.BraravikIntervalsJson object1 = json.getIntervals();
                    scheduleRelayUpdate(object1.getDefaultInterval(),
                            object1.getRelayInterval(),
                            object1.getSessionInterval());
                }
                break;
            default:
                backoffInterval();
                break;
        }
    }

    /**
     * Handles the ServerRefreshTask sent by onSrsInitRequest. Status 2 applies its command, and 7
     * or 8/9 reschedule the init step through scheduleSrsInit, with a random or default backoff
     * delay, when requestRelayNow allows.
     */
    private void handleSessionResponse(final BraravikTask task, final int status) {
        switch (status) {
            case 2:
                applyCommand(task.getLastCommand(), null);
                break;
            case 7:
                if (requestRelayNow(status)) {
                    scheduleSrsInit(randomRetryDelay() * 1000);
                }
                break;
            case 8:
            case 9:
                if (requestRelayNow(status)) {
                    scheduleSrsInit(backoffDefault() * 1000);
                }
                break;
            case 3:
                notifyReady();
                break;
            default:
                break;
        }
    }

    /**
     * Handles the ServerConfigTask sent by onNetworkChanged. Success schedules a relay fetch with
     * delay 0, so each accepted network report is followed at once by a fresh relay lookup.
     * Failures reschedule the interface update instead.
     */
    private void handleEventResponse(final BraravikTask task, final int status) {
        switch (status) {
            case 2:
                scheduleRelayGet(0);
                break;
            case 7:
                if (requestRelayNow(status)) {
                    scheduleIfcfgUpdate(randomRetryDelay() * 1000);
                }
                break;
            case 8:
            case 9:
                if (requestRelayNow(status)) {
                    scheduleIfcfgUpdate(backoffDefault() * 1000);
                }
                break;
            case 3:
                notifyReady();
                break;
            default:
                break;
        }
    }

    /**
     * Status 2 applies the command and hands the policy to agentAuth. It then updates the service
     * token from the response and finally reads the device-name setting out of the policy.
     */
    private void handlePolicyResponse(final PolicyUpdateRequest task, final int status) {
        switch (status) {
            case 2:
                applyCommand(task.getLastCommand(), null);
                agentAuth.applyPolicy(task.getPolicy());
                applyServiceTokens(task.getServiceTokens());
                applyPolicy(task.getPolicy());
                break;
            case 3:
                notifyReady();
                break;
            default:
                break;
        }
    }

    /**
     * Maps authType to the report's result code (2 to 3, 3 to 9, anything else to 4) and sends a
     * report for the given action. udid stays empty when there is no peer. The task comes from
     * createRequest, so a subclass decides the request type.
     */
    private void sendRequest(SessionInfo sessionInfo, int reportAction, @Nullable PeerInfo peerInfo, String sessionToken) {
        int conntype = sessionInfo.connectionType;
        int logResult;
        switch (sessionInfo.authType) {
            case 2:
                logResult = 3;
                break;
            case 3:
                logResult = 9;
                break;
            default:
                logResult = 4;
                break;
        }
        String udid = "";
        if (peerInfo != null) {
            udid = peerInfo.udid;
        }
        // pruneReport is always true on this path, and the session token travels as the message
        // argument.
        BraravikTask task = createRequest(logResult, conntype, reportAction, true, udid, sessionToken);
        task.setListener(this);
        task.start();
    }

    @Override
    public void onRefreshStream() {
        // Resends the current policy and service token. Clearing the readonly flag mutates the
        // policy object held in agentAuth's response itself; a null policy is passed along
        // unchanged.
        BraravikPolicysJson json = agentAuth.getResponse().policy;
        if (json != null)
            json.setReadonly(false);

        PolicyUpdateRequest task = new PolicyUpdateRequest(account, json, agentAuth.getResponse().serviceToken);
        task.setListener(this);
        task.start();
    }

    @Override
    public void onStopStream() {
        // No listener is set, so the result of this notification is never handled here.
        NotifyTask task = new NotifyTask(account);
        task.start();
    }

    @Override
    public void onStopRelay() {
        // Its completion reaches onResult, whose logout branch does nothing.
        LogoutTask task = new LogoutTask(account, account.getSessionKey());
        task.setListener(this);
        task.start();
    }

    @Override
    protected void onSessionStart(SessionInfo sessionInfo, PeerInfo peerInfo, ServerAccount acc) {
        // A start report goes out only when the peer supplies udid, os and version, plus a product
        // id unless the account is on-premises; otherwise nothing is sent.
        if (!TextUtils.isEmpty(peerInfo.udid) && !TextUtils.isEmpty(peerInfo.os) && !TextUtils.isEmpty(peerInfo.version)
                && (!TextUtils.isEmpty(peerInfo.productId) || acc.isOnPremises())) {
            // Action codes are 1 for start, 2 for log and 3 for refresh. The start report carries
            // no session token.
            sendRequest(sessionInfo, 1, peerInfo, null);
        }
    }

    @Override
    protected void onSessionLog(SessionInfo sessionInfo, PeerInfo peerInfo, String sessionToken) {
        sendRequest(sessionInfo, 2, peerInfo, sessionToken);
    }

    @Override
    protected void onSessionRefresh(SessionInfo sessionInfo, PeerInfo peerInfo, String sessionToken) {
        sendRequest(sessionInfo, 3, peerInfo, sessionToken);
    }

    @Override
    protected void onFileTransfer(SessionInfo sessionInfo, PeerInfo peerInfo, String sessionToken, SessionFileTransferLog fileTransferInfo) {
        // The action code combines direction and conntype: upload gives 1 and download gives 2 as
        // the first digit, with the conntype as the last digit. For example, conntype 6 gives 16
        // for an upload and 26 for a download. Any conntype other than 1, 6 or 8 sends 0.
        int conntype = sessionInfo.connectionType;
        int action;
        switch (conntype) {
            case 1:
                action = fileTransferInfo.upload ? 11 : 21;
                break;
            case 6:
                action = fileTransferInfo.upload ? 16 : 26;
                break;
            case 8:
                action = fileTransferInfo.upload ? 18 : 28;
                break;
            default:
                action = 0;
                break;
        }
        String udid = peerInfo.udid;

        BraravikTask task = new SessionEventTask(account, action, fileTransferInfo.result, udid, fileTransferInfo.fileName,
                fileTransferInfo.fileSize, fileTransferInfo.transferSize, sessionToken);

        task.setListener(this);
        task.start();
    }

    // BraravikTask.TaskListener interface

    @Override
    public void onResult(final BraravikTask task, final int status, boolean completed) {
        // Incomplete results are dropped entirely, so no handler runs for them.
        if (!completed) return;

        // The first matching instanceof branch wins. ServerConfigTask goes to handleEventResponse
        // and ServerRefreshTask goes to handleSessionResponse.
        if (task instanceof BraravikHeartbeatTask) {
            handleHeartbeatResponse((BraravikHeartbeatTask) task, status);
        } else if (task instanceof PolicyUpdateRequest) {
            handlePolicyResponse((PolicyUpdateRequest) task, status);
        } else if (task instanceof SessionNodeTask) {
            handleTokenResponse((SessionNodeTask) task, status);
        } else if (task instanceof ServerConfigTask) {
            handleEventResponse(task, status);
        } else if (task instanceof ServerRefreshTask) {
            handleSessionResponse(task, status);
        } else if (task instanceof SessionTask) {
            handleServiceNameResponse((SessionTask) task, status);
        } else if (task instanceof ServiceTokenTask) {
            handleServiceTokenResponse((ServiceTokenTask) task, status);
        } else if (task instanceof RelayInfoTask) {
            handleRelayInfoResponse((RelayInfoTask) task, status);
        } else if (task instanceof LogoutTask) {
            // logout results need no handling
        }
    }

    @Override
    public void onRelayRequest(boolean now) {
        // Builds a relay lookup whose result always comes back to onResult, either from the
        // directly started task or through the waiter.
        RelayInfoTask task = new RelayInfoTask(account, null, null);
        if (!TextUtils.isEmpty(this.displayName))
            task.setProxyHost(this.displayName);

        if (now) {
            task.setListener(this);
            task.start();
        } else {
            // await can throw InterruptedException, so the caller waits here; an interrupt just
            // ends the wait.
            final TaskWaiter waiter = new TaskWaiter(task);
            waiter.setListener(this);
            try {
                waiter.await();
            } catch (InterruptedException e) {
                // ignored
            }
        }
    }

    /**
     * The factory for the session reports built by sendRequest. ServiceTokenHeartbeatHandler
     * overrides it.
     */
    protected BraravikTask createRequest(int result, int conntype, int action, boolean pruneReport,
                                       String udid, String message) {
        return new SessionReportTask(account, result, conntype, action, pruneReport, udid, message);
    }

    /**
     * Turns server command flags into notifications. Each flag is checked on its own, so one
     * command can trigger several, but forceLogOff takes precedence over updatePolicy. When
     * session data is present, it reschedules the log interval and records the session id.
     */
    public void applyCommand(BraravikCommandJson command, BraravikSessionNodeJson.BraravikSessionJson session) {
        if (command != null) {
            // A null flag leaves the device state untouched, while an explicit false is forwarded.
            if (command.isFileTransfer() != null) {
                notifyDeviceState(command.isFileTransfer());
            }
            if (Boolean.TRUE == command.isRemoveRmm()) {
                notifyStarted();
            }
            if (command.isForceDisconn()) {
                notifyStopped();
            }
            if (command.isForceLogOff()) {
                notifyReady();
            } else if (command.isUpdatePolicy()) {
                refreshNetwork();
            }
        }

        if (session != null) {
            Integer interval = session.getInterval();
            if (interval != null) {
                scheduleSessionLogInterval(interval);
            }

            Long id = session.getId();
            if (id != null) {
                scheduleSessionId(id);
            }
        }
    }

    /**
     * Any exception along the getter chain is swallowed, including those from a null policy or a
     * missing device-name setting. Only a non-empty setting reaches notifyTokenChanged.
     */
    protected void applyPolicy(BraravikPolicysJson json) {
        logger.trace("");
        try {
            String token = json.getPolicy().getDevName().getSetting();
            if (!TextUtils.isEmpty(token)) {
                notifyTokenChanged(token);
            }
        } catch (Exception ignored) {
            // policy without a device name setting
        }
    }

    /**
     * Status 2 here is the only path that passes session JSON to applyCommand, and so the only one
     * that updates the log interval and session id.
     */
    public void handleTokenResponse(final SessionNodeTask task, final int status) {
        switch (status) {
            case 2:
                applyCommand(task.getLastCommand(), task.getSessionJson());
                break;
            case 3:
                notifyReady();
                break;
            default:
                break;
        }
    }

    /**
     * When the response carries a new token, it is stored into agentAuth's service token and
     * posted as the second argument. Otherwise the stored token is posted as the first argument,
     * with null as the second.
     */
    protected void applyServiceTokens(BraravikServiceTokensJson json) {
        if (json != null) {
            if (json.getToken() != null) {
                agentAuth.getResponse().serviceToken.setToken(json.getToken().getToken());
                postSessionToken(null, agentAuth.getResponse().serviceToken.getToken());
            } else {
                postSessionToken(agentAuth.getResponse().serviceToken.getToken(), null);
            }
        } else {
            postSessionToken(agentAuth.getResponse().serviceToken.getToken(), null);
        }
    }

    /**
     * Both hooks are empty here; ServiceTokenHeartbeatHandler overrides them.
     */
    protected void handleServiceNameResponse(SessionTask task, int status) {
    }

    protected void handleServiceTokenResponse(ServiceTokenTask task, int status) {
    }

    @Override
    protected long currentIntervalMillis() {
        return defaultIntervalMillis;
    }

    @Override
    protected void sendHeartbeat() {
        // Each heartbeat is a fresh task, and its result goes through onResult to
        // handleHeartbeatResponse.
        BraravikHeartbeatTask task = new BraravikHeartbeatTask(account);
        task.setListener(this);
        task.start();
    }

    @Override
    public void onSrsInitRequest(boolean now, String ip, int port) {
        // An empty ip or port 0 skips the request. Only the ip is written to the account, and the
        // premise takes both host and port from the account.
        if (TextUtils.isEmpty(ip) || port == 0)
            return;
        account.setHostAddress(ip);
        BraravikServerJson json = agentAuth.getServerJson(context, account);

        BraravikServerJson.BraravikServerPremise serverJson = new BraravikServerJson.BraravikServerPremise();
        serverJson.setHostAddr(account.getHostAddr());
        serverJson.setHostPort(account.getHostPort());
        json.setPremise(serverJson);

        ServerRefreshTask task = new ServerRefreshTask(account, json);
        if (now) {
            task.setListener(this);
            task.start();
        } else {
            final TaskWaiter waiter = new TaskWaiter(task);
            waiter.setListener(this);
            try {
                waiter.await();
            } catch (InterruptedException e) {
                // ignored
            }
        }
    }

    @Override
    protected void onNetworkChanged(boolean force, String sessionToken, int port, List<NetworkUtils.AddressInfo> info) {
        // Each local address becomes one interface entry, tagged WLAN, with the auth response's
        // interface type as its port and the hardware address as hex.
        BraravikServerJson serverJson = new BraravikServerJson();
        ArrayList<BraravikNetworkInterfaceJson> nets = new ArrayList<>();
        for (NetworkUtils.AddressInfo anInfo : info) {
            BraravikNetworkInterfaceJson braravikNet = new BraravikNetworkInterfaceJson();
            braravikNet.setPort(agentAuth.getResponse().interfaceType);
            braravikNet.setKind(BraravikNetworkInterfaceJson.Type.WLAN.name());
            braravikNet.setName(anInfo.displayName);
            braravikNet.setMacAddr(ByteUtils.toHex(anInfo.hardwareAddress));
            braravikNet.setIpAddr(anInfo.address.getHostAddress());
            nets.add(braravikNet);
        }
        serverJson.setNetworkInterfaces(nets);
        BraravikTask task = new ServerConfigTask(account, serverJson);
        // force starts the task directly; otherwise TaskWaiter.await runs it while the caller
        // waits. Both paths report to this listener.
        if (force) {
            task.setListener(this);
            task.start();
        } else {
            final TaskWaiter waiter = new TaskWaiter(task);
            waiter.setListener(this);
            try {
                waiter.await();
            } catch (InterruptedException e) {
                // ignored
            }
        }
    }
}
