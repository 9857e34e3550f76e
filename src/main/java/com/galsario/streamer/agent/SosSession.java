/*
 * Runs the SOS-mode login against the remote service and reports progress through the AgentAuth
 * listener. doLogin fills the shared context from a ServerAccount, builds the server description
 * with getServerJson and the policy with fetchPolicy, then runs a ConnectStateHandler either in
 * the background or by blocking on a TaskWaiter. taskListener turns the finished task into
 * ST_LOGGED, ST_STOPPING or FAILED. The task and the waiter are kept in fields so reset can cancel
 * them. doLogin and reset share the object lock, and a synchronous login waits outside it so reset
 * can still run.
 */
package com.galsario.streamer.agent;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.view.WindowManager;

import app.braravik.task.ConnectStateHandler;
import app.braravik.task.BraravikTask;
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

import braravik.core.Account2;
import braravik.core.DeviceType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SosSession extends AgentAuth {
    private final Logger logger7 = LoggerFactory.getLogger("ST-Streamer");
    /**
     * Background task of an asynchronous login, kept so reset can cancel it.
     */
    private BraravikTask     activeTask   = null;
    /**
     * Waiter of a synchronous login. It is set under the lock and cleared after the wait, so reset
     * can stop a login still blocked in await.
     */
    private TaskWaiter     activeRunner = null;

    BraravikTask.TaskListener taskListener = new BraravikTask.TaskListener() {
        @Override
        public void onResult(BraravikTask task, int status, boolean isFinished) {
            logger7.trace("task:{} resultCode:{} isFinished:{}", task, status, isFinished);
            // Progress reports before the end are only logged; state and results change only on
            // the final call.
            if (!isFinished) return;

            // Commands are copied for every finished task, whatever its status.
            authData.commands  = task.getCommands();
            if (2 == status) {
                // The cast holds for tasks started by doLogin, which only creates
                // ConnectStateHandler tasks.
                BraravikHeartbeatJson heartbeat = ((ConnectStateHandler)task).getHeartbeat();
                // Without heartbeat intervals the periods in authData are left unchanged.
                if (heartbeat != null && heartbeat.getIntervals() != null) {
                    authData.heartbeatPeriod = heartbeat.getIntervals().getDefaultInterval();
                    authData.sessionPeriod   = heartbeat.getIntervals().getSessionInterval();
                    authData.relayPeriod     = heartbeat.getIntervals().getRelayInterval();
                }
                listener.onStateChanged(AgentAuthState.ST_LOGGED, SosSession.this);
            } else {
                // Messages are joined with " - ", so ["timeout", "retry"] gives "timeout - retry".
                // No messages gives an empty string.
                StringBuilder sb        = new StringBuilder();
                List<String>  messages  = task.getMessages();
                if (messages != null) {
                    for (String msg : messages) {
                        if (sb.length() > 0) sb.append(" - ");
                        sb.append(msg);
                    }
                }
                result.setErrorMessage(sb.toString());
                result.setErrorReason(status);
                result.setErrorCode(task.getResultCode());
                // Status 1 moves to ST_STOPPING; any status other than 1 or 2 becomes FAILED.
                AgentAuthState authState = 1 == status ? AgentAuthState.ST_STOPPING : AgentAuthState.FAILED;
                listener.onStateChanged(authState, SosSession.this);
            }
        }
    };

    private final SettingsAccess settings;

    /**
     * Starts authData with a fixed interface type, capability and device name, and forceAuth 0.
     * getServerJson later overwrites devName and forceAuth, and doLogin overwrites devName.
     */
    public SosSession(Context context, BraravikContextWrapper braravikContext, SettingsAccess setting, AgentAuthListener listener) {
        super(context, braravikContext, listener);
        settings = setting;
        authData = new SessionConfig.SessionConfigBuilder()
                .setInterfaceType(6783)
                .setForceAuth(0)
                .setCapability(2147486081L)
                .setDevName(braravikContext.getDeviceName()).build();
    }

    @Override
    public BraravikServerJson getServerJson(Context context, Account2 account) {
        // Overwrites the shared device name and force-auth value in authData before they are
        // copied into the description below.
        authData.devName = account.getDeviceName();
        authData.updateForceAuth(settings.getHostName());
        logger7.trace("mForceAuth:{}", authData.forceAuth);
        // WLAN interfaces are listed using the interface type held in authData.
        List<BraravikNetworkInterfaceJson> wlans = NetworkInterfaceLister.listWlanInterfaces(context, authData.interfaceType);
        DeviceType osType = account.getDeviceType();

        BraravikServerJson server = new BraravikServerJson();
        server.setCapability(authData.capability);
        server.setDevUuid(account.getDeviceUuid());
        server.setName(authData.devName);
        server.setOs(osType);
        // A new random 8-character sub-UUID is made on every call, so two descriptions of the same
        // account differ here.
        server.setSubUuid((new ByteUtils.RandomString(8)).nextString());
        // Uptime since the account started, in whole seconds: 125900 ms gives 125.
        server.setUptime((SystemClock.uptimeMillis() - account.getStartUptime()) / 1000);

        // If the window service or display lookup throws NullPointerException, the size stays 0 x
        // 0 and the description is still built.
        Point res = new Point();
        try {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(res);
        } catch (NullPointerException e) {
            logger7.warn("Failed to get default display size\n", e);
        }

        BraravikServerJson.BraravikServerExtraInfoJson.BraravikServerHardwareInfoJson hardwareInfo = new BraravikServerJson.BraravikServerExtraInfoJson.BraravikServerHardwareInfoJson();
        hardwareInfo.setManufacturer(Build.MANUFACTURER);
        hardwareInfo.setBrand(Build.BRAND);
        hardwareInfo.setModel(Build.MODEL);
        hardwareInfo.setDevice(Build.DEVICE);
        hardwareInfo.setProduct(Build.PRODUCT);
        hardwareInfo.setBoard(Build.BOARD);
        hardwareInfo.setHardware(Build.HARDWARE);
        hardwareInfo.setResW(res.x);
        hardwareInfo.setResH(res.y);

        BraravikServerJson.BraravikServerExtraInfoJson extraInfo = new BraravikServerJson.BraravikServerExtraInfoJson();
        extraInfo.setOs(osType);
        extraInfo.setForceAuth(authData.forceAuth);
        extraInfo.setCapability(authData.getCapability());
        extraInfo.setHwInfo(hardwareInfo);

        server.setExtraInfo(extraInfo);
        // The business node marks the device as not deployed, with no tag or team, and makes the
        // device name a read-write setting.
        BraravikServerJson.BraravikServerBusinessNode businessNode = new BraravikServerJson.BraravikServerBusinessNode();
        BraravikPolicysJson.BraravikPolicy policy = new BraravikPolicysJson.BraravikPolicy();
        BraravikPolicysJson.BraravikPolicyItemJson devName = new BraravikPolicysJson.BraravikPolicyItemJson();
        devName.setSetting(authData.devName);
        devName.setMode(BraravikPolicysJson.BraravikPolicyItemJson.POLICY_MODE.RW);
        policy.setDevName(devName);
        businessNode.setPolicy(policy);
        businessNode.setDeployed(Boolean.FALSE);
        businessNode.setDeployedTag(null);
        businessNode.setTeamCode(null);
        server.setBusinessTeam(businessNode);
        server.setNetworkInterfaces(wlans);

        // The premise block comes from currentConfig, not from the account argument, and is left
        // out when remote access is off.
        if (currentConfig.isRemoteEnabled()) {
            BraravikServerJson.BraravikServerPremise premise = new BraravikServerJson.BraravikServerPremise();
            premise.setHostAddr(currentConfig.getRemoteConfig().getServerAddress());
            premise.setHostPort(currentConfig.getRemoteConfig().getServerPort());
            server.setPremise(premise);
        }
        applyRmmCode(server);
        return server;
    }

    @Override
    public AgentAuth2.AgentType getType() {
        return AgentAuth2.AgentType.SOS;
    }

    /**
     * Logs in unless already logged in or mid-transition. Both checks and all setup run under the
     * object lock, so two callers cannot start two tasks. The state becomes ST_LOGGING before the
     * task starts, and taskListener sets the final state later.
     */
    @Override
    void doLogin(final ServerAccount account, final boolean isAsync) {
        logger7.trace("+, address:{} account:{} password:{}", account.serverAddress, account.userName, "");
        TaskWaiter runner = null;
        synchronized (this) {
            if (listener.isLogged()) { logger7.trace("-, Already logged"); return;}
            if (listener.isTransitioning()) { logger7.trace("-, Already in logging state"); return;}
            setAccount(account);
            listener.onStateChanged(AgentAuthState.ST_LOGGING, this);
            // authData is reset before the device name is taken from the freshly rebuilt config.
            resetAuthData();
            BraravikContextWrapper context = rebuildConfig();
            authData.devName = context.getDeviceName();
            context.setSecure2(settings.isLicenseValid(account));
            context.setServerUrl(account.serverAddress);
            context.setDisplayName2(account.devBackendUrl);
            context.setUsername(account.userName);
            context.setPassword(account.password);
            context.setPlatform2(Account2.SessionMode.SOS);

            if (context.isRemoteEnabled()) {
                // Passes this.context, the Android context; the local variable named context holds
                // the rebuilt config.
                BraravikServerJson server = getServerJson(this.context, context.getRemoteConfig());
                logger7.trace("server:{}", server);
                this.authData.policy = fetchPolicy();
                BraravikTask task = new ConnectStateHandler(context.getRemoteConfig(), server);
                // Synchronous login waits for the task below, outside the lock
                if (!isAsync) {
                    activeRunner = runner = new TaskWaiter(task);
                    runner.setListener(taskListener);
                } else {
                    // The listener is set before start, so a task that finishes at once still
                    // reports its result.
                    task.setListener(taskListener);
                    task.start();
                    activeTask = task;
                }
            } else {
                // With remote access off no task is made, and nothing here changes the ST_LOGGING
                // state set above.
                logger7.warn("Not supported in braravik v2");
            }
        }
        // Waiting outside the lock lets reset take the lock and stop this runner while await
        // blocks.
        if (runner != null) {
            try {
                // An interrupt ends the wait and stays set on the thread, and the runner field is
                // cleared either way.
                runner.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (this) { activeRunner = null; }
        }
        logger7.trace("-");
    }

    /**
     * Acts only while logged in or logging. It reports ST_STOPPING, cancels any background task,
     * stops any waiter, reports ST_STOPPED, then lets the base class reset. In any other state it
     * does nothing.
     */
    @Override
    public synchronized void reset() {
        logger7.trace("+");
        if (listener.isLogged() || listener.isLogging()) {
            listener.onStateChanged(AgentAuthState.ST_STOPPING, this);
            if (activeTask != null) activeTask.cancel();
            if (activeRunner != null) activeRunner.stop();
            listener.onStateChanged(AgentAuthState.ST_STOPPED, this);
            super.reset();
        }
        logger7.trace("-");
    }

    public interface StatusListener {
        void onSuccess(String url);
        void onFailure(String error);
    }

    /**
     * Builds the policy locally and returns null when remote access is off. Otherwise the device
     * name is a read-write setting and sharing is NOT_SHARED, given as its enum ordinal in string
     * form, in hidden mode, with readonly false. It also overwrites authData.devName from
     * currentConfig.
     */
    @Override
    protected BraravikPolicysJson fetchPolicy() {
        if (!currentConfig.isRemoteEnabled()) {
            return null;
        }
        authData.devName = currentConfig.getDeviceName();
        BraravikPolicysJson policysJson = new BraravikPolicysJson();
        BraravikPolicysJson.BraravikPolicy  policy = new BraravikPolicysJson.BraravikPolicy();
        BraravikPolicysJson.BraravikPolicyItemJson devName = new BraravikPolicysJson.BraravikPolicyItemJson();
        devName.setSetting(authData.devName);
        devName.setMode(BraravikPolicysJson.BraravikPolicyItemJson.POLICY_MODE.RW);
        policy.setDevName(devName);
        BraravikPolicysJson.BraravikPolicyItemJson sosSetting = new BraravikPolicysJson.BraravikPolicyItemJson();
        sosSetting.setSetting(String.valueOf(BraravikPolicysJson.BraravikPolicyItemJson.SHARING_SETTINGS.NOT_SHARED.ordinal()));
        sosSetting.setMode(BraravikPolicysJson.BraravikPolicyItemJson.POLICY_MODE.HIDDEN);
        policy.setSharing(sosSetting);
        policysJson.setPolicy(policy);
        policysJson.setDevUuid(currentConfig.getRemoteConfig().getDeviceUuid());
        policysJson.setReadonly(Boolean.FALSE);
        return policysJson;
    }

    /**
     * Ignores business and returns a fixed token description with a null token, or null when
     * remote access is off.
     */
    @Override
    protected BraravikServiceTokenJson fetchServiceToken(int business) {
        if (!currentConfig.isRemoteEnabled()) {
            return null;
        }
        BraravikServiceTokenJson tokenJson = new BraravikServiceTokenJson();
        tokenJson.setCategory(8);
        tokenJson.setMode(1);
        tokenJson.setKind(1);
        tokenJson.setStatus(1);
        tokenJson.setToken(null);
        return tokenJson;
    }

    /**
     * Always true for this session type.
     */
    @Override
    public boolean isAuthenticated() {
        return true;
    }
}
