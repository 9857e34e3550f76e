/*
 * Deploys the device before a CSRS login. bindAccount builds a context wrapper for the account's
 * server and starts a DeployTeamTask; the task's listener records SUCCESS or FAILED through
 * updateState and notifyListener. startSession then reads the deploy and teams results, copies
 * team code, tag, sharing and device name into the CsrsAuth and the account, and queues
 * loginInternal on the AgentAuthManager. The state fields hold an outcome until a session listener
 * takes it, so onPrepare can deliver a result that arrived while none was attached.
 */
package com.galsario.streamer.agent;

import com.google.gson.Gson;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.galsario.braravik.json.BraravikDeployJson;
import com.galsario.braravik.json.BraravikPolicysJson;
import com.galsario.braravik.json.BraravikTeamsJson;
import com.galsario.streamer.BraravikContextWrapper;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.StreamerConnector;
import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.account.RoAccount;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.service.SettingsAccess;
import com.galsario.streamer.wavelink.R;

import app.braravik.task.BraravikTask;
import app.braravik.task2.DeployTeamTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a DeployTeamTask for the bound account and reports PROGRESSING, SUCCESS or FAILED to the
 * listener from getSessionListener(). startSession then hands the deploy result to the CsrsAuth login.
 */
public class DeploySession extends AgentSession {
    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");
    private final Context context;

    /**
     * Pending outcome; null means nothing is left to report. SUCCESS and FAILED are cleared once
     * delivered, while PROGRESSING stays until it is replaced.
     */
    private DeployState state;
    /**
     * Error fields for a pending FAILED; -1 and null mean no error.
     */
    private int errorCode = -1;
    private Integer errorDetail;
    private String errorMessage;

    private DeployTeamTask deployTask;
    private final AgentAuth agentAuth;
    private final AgentAuthManager authManager;
    /**
     * Replaced on every bindAccount; the deploy task, the custom header, the device name and the
     * agent config all use this instance.
     */
    private BraravikContextWrapper braravikContext;
    private final StreamerPreferences preferences;
    private final SettingsAccess settings;

    private BraravikTask.TaskListener taskListener = new BraravikTask.TaskListener() {
        @Override
        public void onResult(BraravikTask task, int resultCode, boolean isFinished) {
            logger.trace("resultCode:{}, isFinished:{}", resultCode, isFinished);
            if (!isFinished) {
                return;
            }
            if (task instanceof DeployTeamTask) {
                if (2 == resultCode) {
                    // The deploy JSON is serialized with Gson and passed to setServer before
                    // success is announced; a null deploy result serializes to the text "null".
                    setServer(new Gson().toJson(getDeployJson()));
                    updateState(DeployState.SUCCESS, null, 0, null);
                    // apply custom header
                    BraravikDeployJson deployJson = ((DeployTeamTask) task).getDeployJson();
                    if (deployJson != null && deployJson.getDeploymentSettings() != null) {
                        braravikContext.setCustomHeader(deployJson.getDeploymentSettings().getCustomHttpHeader());
                    }
                } else {
                    // A failure keeps only the first message, the listener code and the task's own
                    // code.
                    String message = task.getFirstMessage();
                    updateState(DeployState.FAILED, message, resultCode, task.getResultCode());
                }
            }
        }
    };

    public DeploySession(Context context, AgentAuth authentication) {
        this.context = context;
        this.agentAuth = authentication;

        StreamerApp streamerApp = (StreamerApp) context.getApplicationContext();
        preferences = streamerApp.getPreferences();
        braravikContext = new BraravikContextWrapper.BraravikContextWrapperBuilder(streamerApp.getBraravikContext()).build();
        settings = streamerApp.getSettingsAccess(null);
        authManager = streamerApp.getAgentAuthManager();
    }

    private void applyDeviceName(BraravikDeployJson deployJson, BraravikContextWrapper braravikContext) {
        logger.trace("");
        if (deployJson == null) {
            return;
        }
        // Assumes the deployment settings exist; startSession checks this before calling.
        BraravikDeployJson.BraravikDeploySettingNode devNameSetting = deployJson.getDeploymentSettings().getDevName();
        if (devNameSetting != null) {
            String name = devNameSetting.getSetting();
            String prefix = devNameSetting.getPrefix();
            String deviceName = preferences.getDeviceName();
            // The prefix holds an enum ordinal as text. SETTING_NAME_AS_CSRS_NAME replaces the
            // local name with the setting, and SETTING_NAME_AND_DEV_NAME puts the setting in front
            // of it. Other numbers keep the stored preference name; a non-numeric prefix is caught
            // below and keeps it too.
            if (!TextUtils.isEmpty(prefix)) {
                try {
                    int ordinal = Integer.valueOf(prefix);
                    if (BraravikDeployJson.BraravikDeploySettingNode.DEV_NAME_PREFIX_ENUM.SETTING_NAME_AS_CSRS_NAME.ordinal() == ordinal) {
                        deviceName = name;
                    } else if (BraravikDeployJson.BraravikDeploySettingNode.DEV_NAME_PREFIX_ENUM.SETTING_NAME_AND_DEV_NAME.ordinal() == ordinal) {
                        if (TextUtils.isEmpty(name)) {
                            // With name "Lobby" and local name "TV1" the result is "Lobby - TV1";
                            // with no name it is "- TV1".
                            deviceName = "- " + deviceName;
                        } else {
                            deviceName = name + " - " + deviceName;
                        }
                        // trim device name not to be too long
                        int maxLength = context.getResources().getInteger(R.integer.settings_device_name_max_length);
                        // Truncation keeps the start, so the setting part survives and the local
                        // name is what gets cut.
                        if (deviceName.length() > maxLength) {
                            deviceName = deviceName.substring(0, maxLength);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The name is written whenever a devName setting exists, even when it equals the
            // preference name.
            braravikContext.setDeviceName(deviceName);
        }
    }

    private void updateState(DeployState state, String errorMessage, int errorCode, Integer errorDetail) {
        // A report of the current state is ignored, so a second PROGRESSING does nothing.
        // Delivered SUCCESS and FAILED reset the state to null, so the same outcome can be
        // reported again later.
        if (state != this.state) {
            this.state = state;
            this.errorMessage = errorMessage;
            this.errorCode = errorCode;
            this.errorDetail = errorDetail;
            notifyListener();
        }
    }

    private void notifyListener() {
        AgentSession.SessionListener listener = getSessionListener();
        // With no listener the state stays pending, and onPrepare delivers it later.
        if (listener == null) {
            logger.warn("no status or listener to update");
            return;
        }

        if (null != state) {
            switch (state) {
                case PROGRESSING:
                    // PROGRESSING is left in place after delivery, so onPrepare can still see that
                    // a deploy is running.
                    listener.onSessionStarted(this);
                    break;
                case SUCCESS:
                    listener.onSessionStopped(this);
                    // Clearing after delivery makes each outcome reach a listener once.
                    this.state = null;
                    break;
                case FAILED:
                    listener.onSessionError(this, errorMessage, errorCode, errorDetail);
                    this.state = null;
                    this.errorMessage = null;
                    this.errorCode = -1;
                    this.errorDetail = null;
                    break;
            }
        }
    }

    @Override
    public void bindAccount(final ServerAccount account, String name) {
        super.bindAccount(account, name);

        logger.trace("");
        setName(name);

        StreamerApp app = (StreamerApp) this.context.getApplicationContext();
        // If an agent is already logged in, broadcasting is turned off before deploying again.
        if (authManager.isLogged()) {
            logger.warn("already logged with agentAuth:{}", authManager.getCurrent());
            app.setBroadcastActive(false);
        }

        // Each bind builds a new wrapper and passes it through AgentAuth.clearConfig before the
        // account's license flag, server and credentials are set.
        braravikContext = new BraravikContextWrapper.BraravikContextWrapperBuilder(app.getBraravikContext()).build();
        AgentAuth.clearConfig(braravikContext);

        braravikContext.setSecure2(settings.isLicenseValid(this.account));
        braravikContext.setServerUrl(this.account.serverAddress);
        braravikContext.setDisplayName2(this.account.devBackendUrl);
        braravikContext.setUsername(this.account.userName);
        braravikContext.setPassword(this.account.password);

        // A previous task is detached before it is cancelled, so its late result cannot reach
        // taskListener. The state is reset so updateState treats the new PROGRESSING as a change.
        if (this.deployTask != null) {
            this.deployTask.setListener(null);
            this.deployTask.cancel();
            this.state = null;
        }

        updateState(DeployState.PROGRESSING, null, 0, null);
        // The deploy task is keyed by the session name passed in.
        deployTask = new DeployTeamTask(braravikContext.getRemoteConfig(), name);
        deployTask.setListener(taskListener);
        deployTask.start();
    }

    @Override
    public final void stopSession() {
        // Detaches and cancels the task and drops all pending state; getDeployJson and
        // getTeamsJson return null afterwards.
        if (deployTask != null) {
            deployTask.setListener(null);
            deployTask.cancel();
            deployTask = null;
        }

        this.state = null;
        this.errorMessage = null;
        this.errorCode = -1;
        this.errorDetail = null;
    }

    @Override
    public BraravikDeployJson getDeployJson() {
        if (deployTask != null) {
            return deployTask.getDeployJson();
        }
        return null;
    }

    @Override
    public BraravikTeamsJson getTeamsJson() {
        if (deployTask != null) {
            return deployTask.getTeamsJson();
        }
        return null;
    }

    @Override
    public boolean isSsoRequired() {
        // Only matters while an agent is logged in: an RMM agent needs no SSO and any other type
        // does. With no agent logged in the answer is false.
        if (authManager.isLogged()) {
            switch (authManager.getCurrent().getType()) {
                case RMM:
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onPrepare() {
        logger.trace("");
        // Delivers any pending outcome to a listener attached since it arrived, then finishes with
        // true while the manager is logging or a deploy is still running.
        notifyListener();
        setFinished(authManager.isLogging() || state == DeployState.PROGRESSING);
    }

    @Override
    public void onCleanup() {
        logger.trace("");
    }

    @Override
    public boolean isTrialMode() {
        return false;
    }

    private enum DeployState {
        PROGRESSING,
        SUCCESS,
        FAILED
    }

    @Override
    public void startSession() {
        logger.trace("");

        final BraravikTeamsJson teamsJson = getTeamsJson();
        // Login goes ahead only when the business team, deployment settings, team code, tag id and
        // sharing node are all present; each missing piece logs and returns without touching the
        // agent.
        if (teamsJson == null || teamsJson.getBusinessTeam() == null) {
            logger.warn("Does not have any valid business team, skip the login");
            return;
        }

        final BraravikDeployJson deployJson = getDeployJson();
        if (deployJson == null || deployJson.getDeploymentSettings() == null) {
            logger.warn("empty deploy response, skip the login");
            return;
        }
        final String teamCode = deployJson.getTeamCode();
        final String accountId = teamsJson.getBusinessTeam().getName();
        final String accountName = teamsJson.getBusinessTeam().getOwner();
        final String deployTag = deployJson.getDeploymentSettings().getTagId() == null
                ? null : deployJson.getDeploymentSettings().getTagId().getSetting();
        final BraravikDeployJson.BraravikDeploySettingNode sharing = deployJson.getDeploymentSettings().getSharing();
        if (teamCode == null || deployTag == null || sharing == null) {
            logger.warn("empty deploy attribute, skip the login");
            return;
        }

        // The info provider gets the team code as the account token, the business team name as the
        // id and its owner as the name.
        AgentSession.SessionInfoProvider infoProvider = getInfoProvider();
        if (infoProvider != null) {
            AgentSession.SessionInfo sessionInfo = new AgentSession.SessionInfo();
            sessionInfo.accountToken = teamCode;
            sessionInfo.accountId = accountId;
            sessionInfo.accountName = accountName;
            infoProvider.applyInfo(this, sessionInfo);
        }

        // The sharing node is copied into a policy item so CsrsAuth can put it into its device
        // description.
        final BraravikPolicysJson.BraravikPolicyItemJson sharingPolicy = new BraravikPolicysJson.BraravikPolicyItemJson();
        sharingPolicy.setMode(sharing.getMode());
        sharingPolicy.setSetting(sharing.getSetting());

        // apply device name
        applyDeviceName(deployJson, braravikContext);
        // and the deploy policies, which reach the service once the connector binds; it unbinds then
        ((StreamerApp) context.getApplicationContext()).getPreferences()
                .applyDeployJson(deployJson, new StreamerConnector(context, Looper.getMainLooper()) {
                    @Override
                    public void onServiceBound(ComponentName name, StreamerGlobal streamerGlobal) {
                        disconnect();
                    }
                });

        // The agent takes this session's context, which carries the custom header and the device
        // name applied above.
        agentAuth.setConfig(braravikContext);

        if (agentAuth instanceof CsrsAuth) {
            ((CsrsAuth) agentAuth).setDeployedTag(deployTag);

            ((CsrsAuth) agentAuth).setSharingPolicy(sharingPolicy);
        }

        // The team code becomes the account deviceId; CsrsAuth sends it as the team code and uses
        // it for the deployed flag. The owner is stored as deviceKey.
        if (this.account instanceof RoAccount) {
            ((RoAccount) this.account).deviceId = teamCode;
            ((RoAccount) this.account).deviceKey = accountName;
        }

        // The login runs on the manager's task queue with isReloginCase false, so CsrsAuth's own
        // logging check applies.
        authManager.submitTask(new Runnable() {
            @Override
            public void run() {
                // go to login session directly
                ((CsrsAuth) agentAuth).loginInternal(account, false);
            }
        });
    }
}
