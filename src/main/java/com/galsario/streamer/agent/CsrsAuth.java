/*
 * Runs the CSRS agent login as a chain of two background tasks. doLogin starts a TeamsTask, and
 * when taskListener sees it finish with code 2, it calls loginInternal. loginInternal builds the
 * device description, policy and service-token request, then starts a ServerSessionTask. The same
 * listener takes the session result, copies intervals, policies and the returned token into the
 * inherited authData, and reports ST_LOGGED or a failure through the AgentAuthListener. Entry
 * points and reset lock this instance, as the callback does before continuing. The sharing policy
 * and deployed tag are set from outside before login and go into every device description.
 */
package com.galsario.streamer.agent;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.WindowManager;

import app.braravik.task.BraravikTask;
import app.braravik.task.ServerSessionTask;
import app.braravik.task.TeamsTask;

import com.galsario.braravik.json.BraravikHeartbeatJson;
import com.galsario.braravik.json.BraravikNetworkInterfaceJson;
import com.galsario.braravik.json.BraravikPolicysJson;
import com.galsario.braravik.json.BraravikServerJson;
import com.galsario.braravik.json.BraravikServiceTokenJson;
import com.galsario.braravik.json.BraravikServiceTokensJson;
import com.galsario.streamer.BraravikContextWrapper;
import com.galsario.streamer.account.RoAccount;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.service.SettingsAccess;
import com.galsario.streamer.utils.ByteUtils;
import com.galsario.streamer.utils.NetworkUtils;

import braravik.core.Account2;
import braravik.core.DeviceType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsrsAuth extends AgentAuth {
    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    /**
     * Sharing item that getServerJson puts into the business-team policy when it is non-null;
     * DeploySession sets it, and reset clears it.
     */
    private BraravikPolicysJson.BraravikPolicyItemJson sharingPolicy;
    /**
     * Deployed tag sent with the business team; a non-empty tag or a non-empty account deviceId
     * marks the device as deployed in getServerJson.
     */
    private String deployedTag;

    private final SettingsAccess settings;
    /**
     * Handles to the running tasks, kept so that reset can cancel them; each login attempt
     * replaces them, and nothing sets them back to null.
     */
    private BraravikTask sessionTask = null;
    private BraravikTask teamsTask = null;

    public CsrsAuth(Context context, BraravikContextWrapper config, SettingsAccess settings, AgentAuthListener listener) {
        super(context, config, listener);

        this.settings = settings;

        // Fixed session parameters. The interface type later becomes the port of the reported
        // network interface, and getServerJson recomputes force-auth through updateForceAuth
        // before each device description.
        SessionConfig.SessionConfigBuilder builder = new SessionConfig.SessionConfigBuilder()
                .setInterfaceType(6783)
                .setForceAuth(0)
                .setCapability(2147484801L)
                .setDevName(config.getDeviceName());
        // authData is inherited state shared by the task callbacks and the JSON builders below;
        // the constructor only seeds it, and each login refreshes devName.
        authData = builder.build();
    }

    @Override
    public AgentAuth2.AgentType getType() {
        return AgentAuth2.AgentType.CSRS;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public synchronized void doLogin(ServerAccount account, boolean isReloginCase) {
        // A completed login makes this call a no-op, so repeated calls do not restart the teams
        // lookup.
        if (listener.isLogged()) {
            return;
        }

        // isTransitioning covers any in-between state, so a second doLogin during an ongoing login
        // or stop is dropped rather than starting a parallel TeamsTask.
        if (listener.isTransitioning()) {
            logger.debug("Already in logging state");
            return;
        }

        // The account is stored first so getLoginType sees it in getServerJson and in the teams
        // callback; the ST_LOGGING change then lets the callback pass its isLogging check.
        setAccount(account);
        listener.onStateChanged(AgentAuthState.ST_LOGGING, this);

        // Commands left from a previous session are dropped before the new attempt.
        authData.commands = null;
        // The setters below fill the fresh context's server URL, credentials and license flag;
        // they must run before getRemoteConfig is handed to the task.
        BraravikContextWrapper braravikContext = rebuildConfig();
        authData.devName = braravikContext.getDeviceName();

        braravikContext.setSecure2(settings.isLicenseValid(account));
        braravikContext.setServerUrl(account.serverAddress);
        braravikContext.setDisplayName2(account.devBackendUrl);
        braravikContext.setUsername(account.userName);
        braravikContext.setPassword(account.password);

        // Only the teams lookup runs here, keyed by the RoAccount deviceId, so the account must be
        // an RoAccount; the session login follows from taskListener after code 2.
        teamsTask = new TeamsTask(braravikContext.getRemoteConfig(), ((RoAccount)account).deviceId);
        teamsTask.setListener(taskListener);
        teamsTask.start();
    }

    // login after getting teams
    public synchronized void loginInternal(ServerAccount account, boolean isReloginCase) {
        // The teams callback calls this with isReloginCase true while the state is already
        // logging, so the logging check below is skipped; DeploySession calls it with false.
        if (listener.isLogged()) {
            return;
        }

        if (!isReloginCase) {
            if (listener.isLogging()) {
                logger.debug("Already in logging state");
                return;
            }
            resetAuthData();
        }

        setAccount(account);
        listener.onStateChanged(AgentAuthState.ST_LOGGING, this);

        // resetAuthData runs here on both paths, so a relogin from the teams callback also starts
        // from reset data before the fresh config is applied.
        resetAuthData();

        BraravikContextWrapper braravikContext = rebuildConfig();
        authData.devName = braravikContext.getDeviceName();

        braravikContext.setSecure2(settings.isLicenseValid(account));
        braravikContext.setServerUrl(account.serverAddress);
        braravikContext.setDisplayName2(account.devBackendUrl);
        braravikContext.setUsername(account.userName);
        braravikContext.setPassword(account.password);

        // The flag tells the session task to authenticate with the stored token instead of the
        // password.
        boolean useSessionToken = false;
        // The session token is used only when one exists and the password is empty.
        if (((RoAccount) account).sessionToken != null && TextUtils.isEmpty(account.password)) {
            braravikContext.setSessionToken(account.sessionToken);
            useSessionToken = true;
        }

        // The device description is built from the remote config just filled in; it also reads
        // getLoginType, so setAccount above must come first.
        BraravikServerJson rfClientJson = getServerJson(context, braravikContext.getRemoteConfig());

        // Both calls return null when remote mode is off; the session task then receives a null
        // policy and a null token request.
        authData.policy = fetchPolicy();
        authData.serviceToken = fetchServiceToken(3);

        // The session task gets the relogin flag, the device JSON, the token choice, the policies
        // and the token request; its result arrives in taskListener.
        sessionTask = new ServerSessionTask(braravikContext.getRemoteConfig(), isReloginCase, rfClientJson, useSessionToken);
        ((ServerSessionTask) sessionTask).setPolicies(authData.policy);
        ((ServerSessionTask) sessionTask).setServiceToken(authData.serviceToken);
        sessionTask.setListener(taskListener);
        sessionTask.start();
    }

    // stop the running tasks and clear the deploy settings
    @Override
    public synchronized void reset() {
        logger.trace("+");

        // Only a logged or logging agent is torn down; in any other state reset does nothing, and
        // super.reset is skipped too.
        if (listener.isLogged() || listener.isLogging()) {
            // The listener sees ST_STOPPING, then ST_STOPPED, around the cancellations; the task
            // handles stay set, so a later reset cancels them again.
            listener.onStateChanged(AgentAuthState.ST_STOPPING, this);

            if (teamsTask != null) {
                teamsTask.cancel();
            }

            if (sessionTask != null) {
                sessionTask.cancel();
            }
            listener.onStateChanged(AgentAuthState.ST_STOPPED, this);

            // The stored account is reset, and the deploy-derived sharing policy and tag are
            // dropped, so the next description reports deployed only if the account still has a
            // deviceId.
            if (getLoginType() != null) {
                getLoginType().reset();
            }

            setSharingPolicy(null);
            setDeployedTag(null);
            super.reset();
        }
        logger.trace("-");
    }

    @Override
    public BraravikServerJson getServerJson(Context context, Account2 account) {
        // The name comes from the given account and overwrites the one set at login, so authData
        // and the JSON carry the same name.
        logger.trace("braravik deviceName:{}, agent deviceName:{}", account.getDeviceName(), authData.devName);
        authData.devName = account.getDeviceName();

        authData.updateForceAuth(settings.getHostName());
        logger.trace("mForceAuth:{}", authData.forceAuth);

        // At most one interface is reported: the primary address, tagged WLAN and given the
        // interface type as its port. With no address the list stays null rather than empty.
        NetworkUtils.AddressInfo addrInfo = NetworkUtils.getPrimaryAddress(context);
        DeviceType deviceType = account.getDeviceType();

        ArrayList<BraravikNetworkInterfaceJson> nets = null;
        if (addrInfo != null) {
            BraravikNetworkInterfaceJson itf = new BraravikNetworkInterfaceJson();
            itf.setPort(authData.interfaceType);
            itf.setKind(BraravikNetworkInterfaceJson.Type.WLAN.name());
            itf.setName(addrInfo.displayName);
            itf.setMacAddr(ByteUtils.toHex(addrInfo.hardwareAddress));
            itf.setIpAddr(addrInfo.address.getHostAddress());
            nets = new ArrayList<>();
            nets.add(itf);
        }
        BraravikServerJson rfClientJson = new BraravikServerJson();
        rfClientJson.setCapability(authData.capability);
        rfClientJson.setDevUuid(account.getDevUuid());
        rfClientJson.setName(authData.devName);
        rfClientJson.setOs(deviceType);
        // A new random sub-UUID is made on each call, so two descriptions of the same device
        // differ in this field.
        rfClientJson.setSubUuid(new ByteUtils.RandomString(8).nextString());
        // Uptime in whole seconds since the account start time: uptimeMillis 125000 and start 5000
        // give 120000 / 1000 = 120; integer division drops any remainder.
        rfClientJson.setUptime((SystemClock.uptimeMillis() - account.getStartTime()) / 1000);

        // If the window service or display lookup throws a NullPointerException, the point stays
        // at 0,0 and a 0x0 resolution is reported.
        Point screenSize = new Point();
        try {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(screenSize);
        } catch (NullPointerException e) {
            logger.warn("Failed to get default display size\n", e);
        }
        BraravikServerJson.BraravikServerExtraInfoJson.BraravikServerHardwareInfoJson hwInfoJson =
                new BraravikServerJson.BraravikServerExtraInfoJson.BraravikServerHardwareInfoJson();
        hwInfoJson.setManufacturer(Build.MANUFACTURER);
        hwInfoJson.setBrand(Build.BRAND);
        hwInfoJson.setModel(Build.MODEL);
        hwInfoJson.setDevice(Build.DEVICE);
        hwInfoJson.setProduct(Build.PRODUCT);
        hwInfoJson.setBoard(Build.BOARD);
        hwInfoJson.setHardware(Build.HARDWARE);
        hwInfoJson.setResW(screenSize.x);
        hwInfoJson.setResH(screenSize.y);
        BraravikServerJson.BraravikServerExtraInfoJson infoJson = new BraravikServerJson.BraravikServerExtraInfoJson();
        infoJson.setOs(deviceType);
        infoJson.setForceAuth(authData.forceAuth);
        infoJson.setCapability(authData.getCapability());
        infoJson.setHwInfo(hwInfoJson);
        rfClientJson.setExtraInfo(infoJson);

        BraravikServerJson.BraravikServerBusinessNode bizNodeJson = new BraravikServerJson.BraravikServerBusinessNode();
        BraravikPolicysJson.BraravikPolicy policyJson = new BraravikPolicysJson.BraravikPolicy();
        BraravikPolicysJson.BraravikPolicyItemJson itemJson = new BraravikPolicysJson.BraravikPolicyItemJson();
        // The device name goes out as a read-write policy item, as in fetchPolicy; sharing is
        // added only when a deploy has set it.
        itemJson.setSetting(authData.devName);
        itemJson.setMode(BraravikPolicysJson.BraravikPolicyItemJson.POLICY_MODE.RW);
        policyJson.setDevName(itemJson);
        if (sharingPolicy != null) {
            policyJson.setSharing(sharingPolicy);
        }
        bizNodeJson.setPolicy(policyJson);
        // Requires the stored account to be an RoAccount.
        RoAccount roAccount = (RoAccount)getLoginType();
        // Deployed is false only when both are empty; with a null tag and deviceId "T1" it is
        // true, and "T1" is also sent as the team code.
        bizNodeJson.setDeployed(TextUtils.isEmpty(deployedTag) && TextUtils.isEmpty(roAccount.deviceId) ? false : true);
        bizNodeJson.setDeployedTag(deployedTag);
        bizNodeJson.setTeamCode(roAccount.deviceId);
        rfClientJson.setBusinessTeam(bizNodeJson);
        rfClientJson.setNetworkInterfaces(nets);

        // Host address and port are attached only in remote mode, and they come from currentConfig
        // rather than from the account argument.
        if (currentConfig.isRemoteEnabled()) {
            BraravikServerJson.BraravikServerPremise premise = new BraravikServerJson.BraravikServerPremise();
            premise.setHostAddr(currentConfig.getRemoteConfig().getHostAddress());
            premise.setHostPort(currentConfig.getRemoteConfig().getHostPort());
            rfClientJson.setPremise(premise);
        }
        applyRmmCode(rfClientJson);

        return rfClientJson;
    }

    @Override
    protected BraravikPolicysJson fetchPolicy() {
        BraravikContextWrapper braravikContext = currentConfig;
        // Outside remote mode the result is null, and loginInternal passes that null straight to
        // the session task.
        if (!braravikContext.isRemoteEnabled()) {
            return null;
        }

        // Refreshing devName here keeps authData in step with the name placed in the policy.
        authData.devName = braravikContext.getDeviceName();

        BraravikPolicysJson policysJson = new BraravikPolicysJson();
        BraravikPolicysJson.BraravikPolicy policyJson = new BraravikPolicysJson.BraravikPolicy();

        BraravikPolicysJson.BraravikPolicyItemJson devNameJson = new BraravikPolicysJson.BraravikPolicyItemJson();
        devNameJson.setSetting(authData.devName);
        devNameJson.setMode(BraravikPolicysJson.BraravikPolicyItemJson.POLICY_MODE.RW);
        policyJson.setDevName(devNameJson);
        logger.trace("devName:{}", devNameJson.getSetting());


        // Sharing is always proposed as NOT_SHARED in read-only mode, sent as the enum ordinal in
        // string form; the policies the session task returns are applied later in taskListener.
        BraravikPolicysJson.BraravikPolicyItemJson sharingJson = new BraravikPolicysJson.BraravikPolicyItemJson();
        sharingJson.setSetting(String.valueOf(BraravikPolicysJson.BraravikPolicyItemJson.SHARING_SETTINGS.NOT_SHARED.ordinal()));
        sharingJson.setMode(BraravikPolicysJson.BraravikPolicyItemJson.POLICY_MODE.RO);
        policyJson.setSharing(sharingJson);

        policysJson.setPolicy(policyJson);
        policysJson.setDevUuid(braravikContext.getRemoteConfig().getDevUuid());
        policysJson.setReadonly(false);

        return policysJson;
    }

    @Override
    protected BraravikServiceTokenJson fetchServiceToken(int category) {
        BraravikContextWrapper braravikContext = currentConfig;
        if (!braravikContext.isRemoteEnabled()) {
            return null;
        }
        // Builds a token request template: the caller's category, mode, kind and status each set
        // to 1, and no token. After a code-2 session result, taskListener writes the returned
        // token into this same object.
        BraravikServiceTokenJson serviceTokenJson = new BraravikServiceTokenJson();
        serviceTokenJson.setCategory(category);
        serviceTokenJson.setMode(1);
        serviceTokenJson.setKind(1);
        serviceTokenJson.setStatus(1);
        serviceTokenJson.setToken(null);

        return serviceTokenJson;
    }

    BraravikTask.TaskListener taskListener = new BraravikTask.TaskListener() {
        @Override
        public void onResult(BraravikTask task, int resultCode, boolean isFinished) {
            // Intermediate reports are ignored; only the final call for each task is handled.
            if (!isFinished) {
                return;
            }
            if (task instanceof TeamsTask) {
                // Code 2 from the teams lookup moves on to the session login; any other code ends
                // the attempt.
                if (2 == resultCode) {
                    ((TeamsTask) task).getTeams();

                    // The lock matches the synchronized entry points. The isLogging check drops
                    // the continuation if reset or a failure changed the state while the task ran.
                    synchronized (CsrsAuth.this) {
                        if (listener.isLogging()) {
                            loginInternal(getLoginType(), true);
                        }
                    }
                } else {
                    // The task's messages are joined with " - ", so ["timeout","retry"] becomes
                    // "timeout - retry". They are stored with the listener code as the reason and
                    // the task's own code, and then ST_STOPPING is reported for code 1, FAILED
                    // otherwise.
                    StringBuilder sb = new StringBuilder();
                    List<String> messages = task.getMessages();
                    if (messages != null) {
                        for (String message : messages) {
                            if (sb.length() > 0) {
                                sb.append(" - ");
                            }
                            sb.append(message);
                        }
                    }
                    result.setErrorMessage(sb.toString());
                    result.setErrorReason(resultCode);
                    result.setErrorCode(task.getResultCode());
                    listener.onStateChanged(1 == resultCode ?
                            AgentAuthState.ST_STOPPING :
                            AgentAuthState.FAILED, CsrsAuth.this);
                }
            } else if (task instanceof ServerSessionTask) {
                // Commands are stored from every finished session result, whether it succeeded or
                // not.
                authData.commands = task.getCommands();

                if (2 == resultCode) {
                    ServerSessionTask sessionTask = (ServerSessionTask) task;

                    BraravikHeartbeatJson heartbeatJson = sessionTask.getHeartbeat();
                    // Intervals are copied only when the heartbeat and its interval block are both
                    // present; otherwise authData keeps its earlier values.
                    if (heartbeatJson != null && heartbeatJson.getIntervals() != null) {
                        authData.heartbeatPeriod = heartbeatJson.getIntervals().getDefaultInterval();
                        authData.sessionPeriod = heartbeatJson.getIntervals().getSessionInterval();
                        authData.relayPeriod = heartbeatJson.getIntervals().getRelayInterval();
                    }

                    applyPolicy(sessionTask.getPolicies());

                    BraravikServiceTokensJson serviceTokensJson = sessionTask.getServiceTokens();
                    // Writes the returned token into the request object built by
                    // fetchServiceToken.
                    if (serviceTokensJson != null && serviceTokensJson.getToken() != null) {
                        authData.serviceToken.setToken(serviceTokensJson.getToken().getToken());
                    }

                    // ST_LOGGED is reported only after intervals, policies and token are stored,
                    // so listeners see a filled authData.
                    listener.onStateChanged(AgentAuthState.ST_LOGGED, CsrsAuth.this);
                } else {
                    // Same error handling as the teams failure branch, using the session task's
                    // messages and codes.
                    StringBuilder sb = new StringBuilder();
                    List<String> messages = task.getMessages();
                    if (messages != null) {
                        for (String message : messages) {
                            if (sb.length() > 0) {
                                sb.append(" - ");
                            }
                            sb.append(message);
                        }
                    }
                    result.setErrorMessage(sb.toString());
                    result.setErrorReason(resultCode);
                    result.setErrorCode(task.getResultCode());
                    listener.onStateChanged(1 == resultCode ?
                            AgentAuthState.ST_STOPPING :
                            AgentAuthState.FAILED, CsrsAuth.this);
                }
            }
        }
    };

    /**
     * DeploySession calls this before loginInternal; passing null removes sharing from later
     * descriptions.
     */
    public void setSharingPolicy(BraravikPolicysJson.BraravikPolicyItemJson sharingJson) {
        this.sharingPolicy = sharingJson;
    }

    public void setDeployedTag(String tag) {
        this.deployedTag = tag;
    }
}
