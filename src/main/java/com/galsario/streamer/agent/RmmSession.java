/*
 * Drives an RMM login that uses only the ServerSessionTask path; without remote support, doLogin
 * logs a warning and starts no task. Under the object's lock, doLogin builds the server
 * description, the policy and a category-9 service token. It then either starts the task and keeps
 * it for reset(), or wraps it in a TaskWaiter that is awaited after the lock is released.
 * loginCallback copies heartbeat intervals and policies into authData and moves the listener to
 * ST_LOGGED, ST_STOPPING or FAILED, while reset() shares the lock and cancels or stops whichever
 * task is held.
 */
package com.galsario.streamer.agent;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.WindowManager;

import braravik.core.Account2;
import braravik.core.DeviceType;
import app.braravik.task.BraravikTask;
import app.braravik.task.ServerSessionTask;
import app.braravik.task.TaskWaiter;

import com.galsario.braravik.json.BraravikHeartbeatJson;
import com.galsario.braravik.json.BraravikNetworkInterfaceJson;
import com.galsario.braravik.json.BraravikPolicysJson;
import com.galsario.braravik.json.BraravikServerJson;
import com.galsario.braravik.json.BraravikServiceTokenJson;
import com.galsario.streamer.BraravikContextWrapper;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.service.NetworkInterfaceLister;
import com.galsario.streamer.service.SettingsAccess;
import com.galsario.streamer.utils.ByteUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RmmSession extends AgentAuth {
    private final Logger logger6 = LoggerFactory.getLogger("ST-Streamer");

    private final SettingsAccess serviceConfig;

    /**
     * The async login task and the blocking wrapper of the sync path, both set under the lock in
     * doLogin so reset() can cancel or stop them.
     */
    private BraravikTask streamTask = null;
    private TaskWaiter syncTask = null;

    /**
     * Commands are stored before the result is checked, so failures record them too. resultCode 2
     * takes the success branch, and no service token is copied from the response.
     */
    BraravikTask.TaskListener loginCallback = new BraravikTask.TaskListener() {
        @Override
        public void onResult(BraravikTask task, int resultCode, boolean isFinished) {
            logger6.trace("task:{} resultCode:{} isFinished:{}", task, resultCode, isFinished);
            if (!isFinished) {
                return;
            }

            authData.commands = task.getCommands();

            if (2 == resultCode) {
                ServerSessionTask loginTask = (ServerSessionTask) task;
                BraravikHeartbeatJson heartbeat = loginTask.getHeartbeat();
                // Periods change only when the response carries intervals.
                if (heartbeat != null && heartbeat.getIntervals() != null) {
                    authData.heartbeatPeriod = heartbeat.getIntervals().getDefaultInterval();
                    authData.sessionPeriod = heartbeat.getIntervals().getSessionInterval();
                    authData.relayPeriod = heartbeat.getIntervals().getRelayInterval();
                }
                applyPolicy(loginTask.getPolicies());

                listener.onStateChanged(AgentAuthState.ST_LOGGED, RmmSession.this);
            } else {
                StringBuilder msg = new StringBuilder();
                List<String> messages = task.getMessages();
                if (messages != null) {
                    for (String message : messages) {
                        if (msg.length() > 0) msg.append(" - ");
                        msg.append(message);
                    }
                }
                result.setErrorMessage(msg.toString());
                result.setErrorReason(resultCode);
                result.setErrorCode(task.getResultCode());

                // Messages are joined by " - " and the task's own result code is recorded.
                // resultCode 1 then maps to ST_STOPPING; any other failing code maps to FAILED.
                listener.onStateChanged(1 == resultCode ?
                        AgentAuthState.ST_STOPPING : AgentAuthState.FAILED, RmmSession.this);
            }
        }
    };

    /**
     * Package-private constructor. It seeds authData with the RMM capability bits, interface type
     * 6783, forceAuth 0 and the config's device name.
     */
    RmmSession(Context context, BraravikContextWrapper config, SettingsAccess serviceConfig,
               RmmSession.AgentAuthListener listener) {
        super(context, config, listener);
        this.serviceConfig = serviceConfig;

        authData = new SessionConfig.SessionConfigBuilder()
                .setInterfaceType(6783)
                .setForceAuth(0)
                .setCapability(2147483777L)
                .setDevName(config.getDeviceName())
                .build();
    }

    /**
     * Refreshes devName and forceAuth from the account and host name. It then fills identity,
     * uptime in seconds, hardware fields and screen size (0 by 0 when the display can't be read),
     * a read-write device-name policy and the WLAN interfaces. applyRmmCode runs last.
     */
    @Override
    public BraravikServerJson getServerJson(Context context, Account2 user) {
        authData.devName = user.getDeviceName();
        authData.updateForceAuth(serviceConfig.getHostName());

        logger6.trace("mForceAuth:{}", authData.forceAuth);

        List<BraravikNetworkInterfaceJson> interfaces = NetworkInterfaceLister.listWlanInterfaces(
                context, authData.interfaceType);

        DeviceType deviceType = user.getDeviceType();

        BraravikServerJson server = new BraravikServerJson();
        server.setCapability(authData.capability);
        server.setDevUuid(user.getDeviceUuid());
        server.setName(authData.devName);
        server.setOs(deviceType);
        // subUuid is a fresh random 8-character string on each call.
        server.setSubUuid(new ByteUtils.RandomString(8).nextString());
        server.setUptime((SystemClock.uptimeMillis() - user.getStartTime()) / 1000);

        Point point = new Point();
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealSize(point);
        } catch (NullPointerException e) {
            logger6.warn("Failed to get default display size\n", e);
        }

        BraravikServerJson.BraravikServerExtraInfoJson.BraravikServerHardwareInfoJson hwInfo = new
                BraravikServerJson.BraravikServerExtraInfoJson.BraravikServerHardwareInfoJson();
        hwInfo.setManufacturer(Build.MANUFACTURER);
        hwInfo.setBrand(Build.BRAND);
        hwInfo.setModel(Build.MODEL);
        hwInfo.setDevice(Build.DEVICE);
        hwInfo.setProduct(Build.PRODUCT);
        hwInfo.setBoard(Build.BOARD);
        hwInfo.setHardware(Build.HARDWARE);
        hwInfo.setResW(point.x);
        hwInfo.setResH(point.y);

        BraravikServerJson.BraravikServerExtraInfoJson extraInfo = new
                BraravikServerJson.BraravikServerExtraInfoJson();
        extraInfo.setOs(deviceType);
        extraInfo.setForceAuth(authData.forceAuth);
        extraInfo.setCapability(authData.getCapability());
        extraInfo.setHwInfo(hwInfo);
        server.setExtraInfo(extraInfo);

        BraravikServerJson.BraravikServerBusinessNode businessTeam = new BraravikServerJson
                .BraravikServerBusinessNode();
        BraravikPolicysJson.BraravikPolicy policy = new BraravikPolicysJson.BraravikPolicy();
        BraravikPolicysJson.BraravikPolicyItemJson devName = new BraravikPolicysJson
                .BraravikPolicyItemJson();
        devName.setSetting(authData.devName);
        devName.setMode(BraravikPolicysJson.BraravikPolicyItemJson.POLICY_MODE.RW);
        policy.setDevName(devName);
        businessTeam.setPolicy(policy);
        server.setBusinessTeam(businessTeam);
        server.setNetworkInterfaces(interfaces);

        applyRmmCode(server);
        return server;
    }

    @Override
    public AgentAuth2.AgentType getType() {
        return AgentAuth2.AgentType.RMM;
    }

    /**
     * RMM sessions report true here.
     */
    @Override
    public boolean isAuthenticated() {
        return true;
    }

    /**
     * Returns at once when logged in or mid-transition. There is no session-token login: the task
     * always receives false for that flag and true for its second argument.
     */
    @Override
    void doLogin(ServerAccount account, boolean async) {
        logger6.trace("+, address:{} account:{} password:{}", account.serverAddress,
                account.userName, "");

        TaskWaiter taskWaiter = null;

        synchronized (this) {
            if (listener.isLogged()) {
                logger6.trace("-, Already logged");
                return;
            }
            if (listener.isTransitioning()) {
                logger6.trace("-, Already in logging state");
                return;
            }

            setAccount(account);
            listener.onStateChanged(AgentAuthState.ST_LOGGING, this);

            resetAuthData();

            BraravikContextWrapper config = rebuildConfig();
            authData.devName = config.getDeviceName();
            boolean licenseValid = serviceConfig.isLicenseValid(account);
            config.setSecure2(licenseValid);
            config.setServerUrl(account.serverAddress);
            config.setDisplayName2(account.devBackendUrl);
            config.setUsername(account.userName);
            config.setPassword(account.password);

            if (config.isRemoteEnabled()) {
                BraravikServerJson sessionParam = getServerJson(context, config.getRemoteConfig());
                logger6.trace("server:{}", sessionParam);

                authData.policy = fetchPolicy();
                // The heartbeat's policy refresh hands its service tokens to this one.
                authData.serviceToken = fetchServiceToken(9);

                BraravikTask task = new ServerSessionTask(config.getRemoteConfig(), true, sessionParam, false);
                // The sync path keeps only the wrapper, which is awaited below outside the lock so
                // reset() can stop it; the async path starts the task now and keeps it.
                if (!async) {
                    taskWaiter = new TaskWaiter(task);
                    taskWaiter.setListener(loginCallback);
                    syncTask = taskWaiter;
                } else {
                    task.setListener(loginCallback);
                    task.start();
                    streamTask = task;
                }
            } else {
                logger6.warn("Not supported in braravik v2");
            }
        }

        // Non-null only on the sync path. An interrupt ends the wait and stays set on the thread,
        // and syncTask is cleared either way.
        if (taskWaiter != null) {
            try {
                taskWaiter.await();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            synchronized (this) {
                syncTask = null;
            }
        }

        logger6.trace("-");
    }

    /**
     * Acts only while logged in or logging: it reports ST_STOPPING, cancels the task or stops the
     * wrapper, reports ST_STOPPED, then runs the parent reset.
     */
    @Override
    public synchronized void reset() {
        logger6.trace("");
        if (listener.isLogged() || listener.isLogging()) {
            listener.onStateChanged(AgentAuthState.ST_STOPPING, this);
            if (streamTask != null) streamTask.cancel();
            if (syncTask != null) syncTask.stop();
            listener.onStateChanged(AgentAuthState.ST_STOPPED, this);
            super.reset();
        }
    }

    /**
     * Returns null without remote support and refreshes authData.devName as a side effect. The
     * sharing item carries the NOT_SHARED ordinal with mode HIDDEN.
     */
    @Override
    protected BraravikPolicysJson fetchPolicy() {
        BraravikContextWrapper config = currentConfig;

        if (!config.isRemoteEnabled()) return null;

        authData.devName = config.getDeviceName();

        BraravikPolicysJson policys = new BraravikPolicysJson();
        BraravikPolicysJson.BraravikPolicy policy = new BraravikPolicysJson.BraravikPolicy();
        BraravikPolicysJson.BraravikPolicyItemJson devName = new BraravikPolicysJson
                .BraravikPolicyItemJson();
        devName.setSetting(authData.devName);
        devName.setMode(BraravikPolicysJson.BraravikPolicyItemJson.POLICY_MODE.RW);
        policy.setDevName(devName);

        BraravikPolicysJson.BraravikPolicyItemJson sharing = new BraravikPolicysJson
                .BraravikPolicyItemJson();
        sharing.setSetting(String.valueOf(BraravikPolicysJson.BraravikPolicyItemJson
                .SHARING_SETTINGS.NOT_SHARED.ordinal()));
        sharing.setMode(BraravikPolicysJson.BraravikPolicyItemJson.POLICY_MODE.HIDDEN);
        policy.setSharing(sharing);

        policys.setPolicy(policy);

        policys.setDevUuid(config.getRemoteConfig().getDeviceUuid());
        policys.setReadonly(false);
        return policys;
    }

    /**
     * The argument is not used; the category is always 9. Returns null without remote support,
     * otherwise an entry with mode, kind and status 1 and no token string.
     */
    @Override
    protected BraravikServiceTokenJson fetchServiceToken(int catgory) {
        BraravikContextWrapper config = currentConfig;
        if (!config.isRemoteEnabled()) {
            return null;
        }

        BraravikServiceTokenJson serviceToken = new BraravikServiceTokenJson();
        serviceToken.setCategory(9);
        serviceToken.setMode(1);
        serviceToken.setKind(1);
        serviceToken.setStatus(1);
        serviceToken.setToken(null);
        return serviceToken;
    }

    /**
     * True when authData holds a non-empty access token; TextUtils.isEmpty treats null as empty.
     */
    public boolean hasAccessToken() {
        return !TextUtils.isEmpty(authData.accessToken);
    }
}
