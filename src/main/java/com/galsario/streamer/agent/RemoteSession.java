/*
 * Drives an agent login against a backend, choosing between a ServerSessionTask and a
 * HeartbeatTask2 depending on whether the rebuilt config has remote support enabled. The
 * ServerSessionTask is fed by getServerJson, fetchPolicy and fetchServiceToken(3). doLogin fills
 * authData and the config under the object's lock, then either starts the task and keeps it in a
 * field, or wraps it for a blocking wait done after the lock is released. The finished task
 * reports through loginCallback or streamCallback, which copy periods and tokens into authData and
 * move the listener to ST_LOGGED, ST_STOPPING or FAILED. reset() takes the same lock and cancels
 * or stops whichever task fields are set.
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
import app.braravik.request2.ApiTask;
import app.braravik.request2.HeartbeatTask2;
import app.braravik.v2.api.request.SyncLoginTask;

import com.galsario.braravik.json.BraravikHeartbeatJson;
import com.galsario.braravik.json.BraravikNetworkInterfaceJson;
import com.galsario.braravik.json.BraravikPolicysJson;
import com.galsario.braravik.json.BraravikServerJson;
import com.galsario.braravik.json.BraravikServiceTokenJson;
import com.galsario.braravik.json.BraravikServiceTokensJson;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatOptions;
import com.galsario.streamer.BraravikContextWrapper;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.service.NetworkInterfaceLister;
import com.galsario.streamer.service.SettingsAccess;
import com.galsario.streamer.utils.ByteUtils;
import com.galsario.streamer.utils.DeviceInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteSession extends AgentAuth {
    private final Logger logger5 = LoggerFactory.getLogger("ST-Streamer");

    /**
     * Supplies the host name that decides forceAuth in getServerJson, and the per-account license
     * check that sets the config's secure flag in doLogin.
     */
    private final SettingsAccess serviceConfig;

    /**
     * These four fields hold the login in flight, set in doLogin under the lock so reset() can
     * cancel or stop it. loginTask and streamTask serve the async remote and heartbeat paths, and
     * syncTask and streamLoginTask hold the blocking wrappers. doLogin declares locals with the
     * same names, so there the fields are reached only through this.
     */
    private BraravikTask loginTask = null;
    private ApiTask streamTask = null;
    private TaskWaiter syncTask = null;
    private SyncLoginTask streamLoginTask = null;


    /**
     * Listener for the heartbeat path; it ignores progress reports and acts only once isFinished
     * is true. The cast to HeartbeatTask2 relies on doLogin attaching this listener only along
     * that path.
     */
    ApiTask.TaskListener streamCallback = new ApiTask.TaskListener() {
        @Override
        public void onTaskFinished(ApiTask task, int resultCode, boolean isFinished) {
            logger5.trace("+, task:{} resultCode:{} isFinished:{}", task, resultCode, isFinished);
            if (!isFinished) {
                return;
            }

            // resultCode 2 takes the success branch. The three periods and the user token change
            // only when the task returned options; otherwise authData keeps whatever it held.
            if (2 == resultCode) {
                HeartbeatTask2 heartbeatTask2 = (HeartbeatTask2) task;
                BraravikHeartbeatOptions options = heartbeatTask2.getOptions();
                if (options != null) {
                    authData.heartbeatPeriod = options.getHb_period();
                    authData.sessionPeriod = options.getHb_session_period();
                    authData.relayPeriod = options.getHb_relay_period();
                    currentConfig.setUserToken(heartbeatTask2.getScuuId());
                }

                listener.onStateChanged(AgentAuthState.ST_LOGGED, RemoteSession.this);
            } else {
                // Joins the task's error messages with " - ", so ["timeout", "retry"] becomes
                // "timeout - retry" and a null list gives an empty message. Unlike loginCallback,
                // every code other than 2 ends in FAILED here, and no error code is recorded.
                StringBuilder msg = new StringBuilder();
                List<String> errosMessages = task.getErrorMessages();
                if (errosMessages != null) {
                    for (String error : errosMessages) {
                        if (msg.length() > 0) msg.append(" - ");
                        msg.append(error);
                    }
                }
                result.setErrorMessage(msg.toString());
                result.setErrorReason(resultCode);

                listener.onStateChanged(AgentAuthState.FAILED, RemoteSession.this);
            }

            logger5.trace("-");
        }
    };

    /**
     * Listener for the remote ServerSessionTask path. Commands are stored before the result is
     * checked, so a failed login still records them.
     */
    BraravikTask.TaskListener loginCallback = new BraravikTask.TaskListener() {
        @Override
        public void onResult(BraravikTask task, int resultCode, boolean finished) {
            logger5.trace("task:{} resultCode:{} isFinished:{}", task, resultCode, finished);
            if (!finished) {
                return;
            }

            authData.commands = task.getCommands();

            if (2 == resultCode) {
                ServerSessionTask serverTask = (ServerSessionTask) task;
                BraravikHeartbeatJson heartbeat = serverTask.getHeartbeat();
                // Intervals overwrite the periods only when the response carries them.
                if (heartbeat != null && heartbeat.getIntervals() != null) {
                    authData.heartbeatPeriod = heartbeat.getIntervals().getDefaultInterval();
                    authData.sessionPeriod = heartbeat.getIntervals().getSessionInterval();
                    authData.relayPeriod = heartbeat.getIntervals().getRelayInterval();
                }
                applyPolicy(serverTask.getPolicies());

                // Writes the returned token into the object that doLogin placed in
                // authData.serviceToken before the task started, rather than replacing that
                // object.
                BraravikServiceTokensJson serviceTokens = serverTask.getServiceTokens();
                if (serviceTokens != null && serviceTokens.getToken() != null) {
                    authData.serviceToken.setToken(serviceTokens.getToken().getToken());
                }

                listener.onStateChanged(AgentAuthState.ST_LOGGED, RemoteSession.this);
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

                // resultCode 1 maps to ST_STOPPING; any other failing code maps to FAILED.
                listener.onStateChanged(
                        1 == resultCode ?
                                AgentAuthState.ST_STOPPING : AgentAuthState.FAILED
                        , RemoteSession.this);
            }
        }
    };

    /**
     * Seeds authData with this session's capability bits, interface type 6783, forceAuth 0 and the
     * config's device name. build() returns a copy, so the builder is not kept.
     */
    public RemoteSession(Context context, BraravikContextWrapper config, SettingsAccess serviceConfig, AgentAuthListener listener) {
        super(context, config, listener);
        this.serviceConfig = serviceConfig;

        authData = new SessionConfig.SessionConfigBuilder()
                .setInterfaceType(6783)
                .setForceAuth(0)
                .setCapability(2147484801L)
                .setDevName(config.getDeviceName())
                .build();

    }

    /**
     * Builds the server description sent with the remote login. It first overwrites
     * authData.devName with the account's name and recomputes forceAuth from the host name, so
     * both the top level and extraInfo carry these fresh values.
     */
    @Override
    public BraravikServerJson getServerJson(Context context, Account2 user) {
        authData.devName = user.getDeviceName();
        authData.updateForceAuth(serviceConfig.getHostName());

        logger5.trace("mForceAuth:{}", authData.forceAuth);

        List<BraravikNetworkInterfaceJson> interfaces = NetworkInterfaceLister.listWlanInterfaces(
                context, authData.interfaceType);

        DeviceType deviceType = user.getDeviceType();

        BraravikServerJson server = new BraravikServerJson();
        server.setCapability(authData.capability);
        server.setDevUuid(user.getDeviceUuid());
        server.setName(authData.devName);
        server.setOs(deviceType);
        // A new random 8-character subUuid is drawn on every call.
        server.setSubUuid(new ByteUtils.RandomString(8).nextString());
        // Uptime is sent in whole seconds, and integer division truncates: a difference of 125,900
        // ms gives 125.
        server.setUptime((SystemClock.uptimeMillis() - user.getStartTime()) / 1000);

        // If the window service or display is unavailable, the NullPointerException is logged and
        // point stays at 0,0, so the resolution is sent as 0 by 0.
        Point point = new Point();
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealSize(point);
        } catch (NullPointerException e) {
            logger5.warn("Failed to get default display size\n", e);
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
        // extraInfo gets the capability masked to its low four bits, while the top level keeps the
        // full value.
        extraInfo.setCapability(authData.getCapability());
        extraInfo.setHwInfo(hwInfo);
        server.setExtraInfo(extraInfo);

        // The device name is also offered as a read-write policy inside the business node.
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

        // applyRmmCode receives the fully built object, after every other field has been set.
        applyRmmCode(server);
        return server;
    }

    @Override
    public AgentAuth2.AgentType getType() {
        return AgentAuth2.AgentType.REMOTE;
    }

    /**
     * Remote sessions report false here.
     */
    @Override
    public boolean isAuthenticated() {
        return false;
    }

    /**
     * Logs in with the given account, either starting the task and returning (async) or blocking
     * until it finishes. A call made while already logged in or mid-transition returns without
     * effect, so a repeated call does nothing.
     */
    @Override
    void doLogin(ServerAccount account, boolean async) {
        logger5.trace("+, address:{} account:{}", account.serverAddress, account);

        BraravikTask task = null;
        ApiTask streamTask = null;
        TaskWaiter syncTask = null;
        SyncLoginTask streamLoginTask = null;

        synchronized (this) {
            if (listener.isLogged()) {
                logger5.trace("-, Already logged");
                return;
            }
            if (listener.isTransitioning()) {
                logger5.trace("-, Already in logging state");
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

            // useAccessToken tells ServerSessionTask to authenticate with the session token; on
            // the heartbeat path it goes unused.
            boolean useAccessToken = false;
            // Without a password, log in with the session token
            if (account.sessionToken != null && TextUtils.isEmpty(account.password)) {
                config.setSessionToken(account.sessionToken);
                useAccessToken = true;
            }

            // With remote support the login goes through ServerSessionTask; otherwise it goes
            // through HeartbeatTask2. That branch never calls getServerJson, so its forceAuth is
            // not recomputed from the host name.
            if (config.isRemoteEnabled()) {
                BraravikServerJson sessionParam = getServerJson(context, config.getRemoteConfig());
                logger5.trace("server:{}", sessionParam);

                // fetchPolicy and fetchServiceToken read currentConfig. The task is handed the
                // same policy and token objects that authData keeps, so loginCallback can fill the
                // token in place.
                authData.policy = fetchPolicy();
                authData.serviceToken = fetchServiceToken(3);

                task = new ServerSessionTask(config.getRemoteConfig(), false, sessionParam, useAccessToken);
                ((ServerSessionTask) task).setPolicies(authData.policy);
                ((ServerSessionTask) task).setServiceToken(authData.serviceToken);

                // On the sync path only the wrapper is created and stored, and waiting happens
                // after the lock is released. On the async path the task is started here and
                // stored for reset().
                if (!async) {
                    syncTask = new TaskWaiter(task);
                    syncTask.setListener(loginCallback);
                    this.syncTask = syncTask;
                } else {
                    task.setListener(loginCallback);
                    task.start();
                    this.loginTask = task;
                }

            } else {
                // The heartbeat identifies the device by the short Android id and the serial, and
                // sends the current forceAuth.
                String serialno = DeviceInfo.getShortAndroidId(context);

                streamTask = new HeartbeatTask2(config.getConfig(), config.getDeviceName(),
                        6783,
                        serialno, DeviceInfo.getSerial(), authData.forceAuth);

                if (!async) {
                    streamLoginTask = new SyncLoginTask(streamTask);
                    streamLoginTask.setListener(streamCallback);
                    this.streamLoginTask = streamLoginTask;
                } else {
                    streamTask.setListener(streamCallback);
                    streamTask.start();
                    this.streamTask = streamTask;
                }
            }
        }

        // Wait for the synchronous login unless it has been replaced meanwhile
        if (!async && (streamLoginTask != null || syncTask != null)) {
            logger5.trace("SyncLoginTask+");
            // Comparing the local with the field skips the wait if another call replaced the
            // wrapper in the meantime. The wait runs outside the lock so reset() can enter and
            // stop the wrapper.
            if (streamLoginTask != null && streamLoginTask == this.streamLoginTask) {
                streamLoginTask.await();
            } else if (syncTask != null && syncTask == this.syncTask) {
                // An interrupt ends the wait, and the fields are then cleared just as after a
                // normal finish.
                try {
                    syncTask.await();
                } catch (InterruptedException ignored) {
                }
            }
            logger5.trace("SyncLoginTask-");

            synchronized (this) {
                this.streamLoginTask = null;
                this.syncTask = null;
            }
        }

        logger5.trace("-");
    }

    /**
     * Acts only while logged in or logging: it reports ST_STOPPING, cancels the async tasks, stops
     * the sync wrappers, reports ST_STOPPED and only then runs the parent reset. In any other
     * state it does nothing.
     */
    @Override
    public synchronized void reset() {
        logger5.trace("+");
        if (listener.isLogged() || listener.isLogging()) {
            listener.onStateChanged(AgentAuthState.ST_STOPPING, this);
            if (streamTask != null) streamTask.cancel();
            if (loginTask != null) loginTask.cancel();
            if (streamLoginTask != null) streamLoginTask.stop();
            if (syncTask != null) syncTask.stop();
            listener.onStateChanged(AgentAuthState.ST_STOPPED, this);
            super.reset();
        }
        logger5.trace("-");
    }

    /**
     * Returns null without remote support. Otherwise it refreshes authData.devName from the config
     * as a side effect, then builds a policy holding that name read-write and a read-only sharing
     * item set to the NOT_SHARED ordinal as a string.
     */
    @Override
    protected BraravikPolicysJson fetchPolicy() {
        BraravikContextWrapper config = currentConfig;
        if (!config.isRemoteEnabled()) {
            return null;
        }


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
        sharing.setMode(BraravikPolicysJson.BraravikPolicyItemJson.POLICY_MODE.RO);
        policy.setSharing(sharing);

        policys.setPolicy(policy);

        policys.setDevUuid(config.getRemoteConfig().getDeviceUuid());
        policys.setReadonly(false);
        return policys;
    }

    /**
     * Returns null without remote support. Otherwise it returns a token entry of the given
     * category with mode, kind and status 1 and no token string; loginCallback fills that string
     * after a successful login.
     */
    @Override
    protected BraravikServiceTokenJson fetchServiceToken(int catgory) {
        BraravikContextWrapper config = currentConfig;
        if (!config.isRemoteEnabled()) {
            return null;
        }

        BraravikServiceTokenJson serviceToken = new BraravikServiceTokenJson();
        serviceToken.setCategory(catgory);
        serviceToken.setMode(1);
        serviceToken.setKind(1);
        serviceToken.setStatus(1);
        serviceToken.setToken(null);
        return serviceToken;
    }
}
