/*
 * Stores deployment settings and the team that a deployment joined. The settings are a deploy
 * code, deploy data, an on-premise address and relay, an enable flag and a completion flag.
 * Everything lives in a private preferences file kept apart from the main settings. Each setter
 * commits its own edit asynchronously. As a session info provider, it maps accountToken to the
 * team code, accountId to the team name and accountName to the team owner. getSessionInfo reads
 * them back with the same mapping, so applyInfo and getSessionInfo must stay in step.
 */
package com.galsario.streamer.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsario.streamer.agent.AgentSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsrsDeployPrefs implements AgentSession.SessionInfoProvider {
    private static final String csrsDeployCodeKey = "KEY_CSRS_DEPLOY_CODE";
    private static final String csrsDeployTeamCodeKey = "KEY_CSRS_DEPLOY_TEAM_CODE";
    private static final String csrsDeployTeamNameKey = "KEY_CSRS_DEPLOY_TEAM_NAME";
    private static final String csrsDeployTeamOwnerKey = "KEY_CSRS_DEPLOY_TEAM_OWNER";
    private static final String csrsDeployDataKey = "KEY_CSRS_DEPLOY_DATA";
    private static final String csrsDeploySettingDoneKey = "KEY_CSRS_DEPLOY_SETTING_DONE";
    private static final String csrsEnableOnPremiseKey = "KEY_CSRS_ENABLE_ON_PREMISE";
    private static final String csrsOnPremiseRelayKey = "KEY_CSRS_ON_PREMISE_RELAY";
    private static final String csrsOnPremiseAddressKey = "KEY_CSRS_ON_PREMISE_ADDRESS";

    private final SharedPreferences prefs;

    private final Logger log = LoggerFactory.getLogger("ST-Streamer");

    public CsrsDeployPrefs(final Context context) {
        // clear() and every accessor act only on this "deploy_preferences" file.
        prefs = context.getSharedPreferences("deploy_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Removes every key, including the completion flag and the team, so isDeploySettingDone reads
     * false afterwards.
     */
    public void clear() {
        log.trace("");
        prefs.edit().clear().apply();
    }

    public String getDeployCode() {
        return prefs.getString(csrsDeployCodeKey, null);
    }

    public String getDeployData() {
        return prefs.getString(csrsDeployDataKey, null);
    }

    public String getOnPremiseAddress() {
        return prefs.getString(csrsOnPremiseAddressKey, null);
    }

    public String getOnPremiseRelay() {
        return prefs.getString(csrsOnPremiseRelayKey, null);
    }

    public String getDeployTeamCode() {
        return prefs.getString(csrsDeployTeamCodeKey, null);
    }

    public String getDeployTeamName() {
        return prefs.getString(csrsDeployTeamNameKey, null);
    }

    public String getDeployTeamOwner() {
        return prefs.getString(csrsDeployTeamOwnerKey, null);
    }

    /**
     * Exposes the underlying preferences, so callers can read or edit keys without going through
     * these accessors.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Reads false until setDeploySettingDone(true) has been applied.
     */
    public boolean isDeploySettingDone() {
        return prefs.getBoolean(csrsDeploySettingDoneKey, false);
    }

    public boolean isEnableOnPremise() {
        return prefs.getBoolean(csrsEnableOnPremiseKey, false);
    }

    /**
     * Passing null removes the key, after which getDeployCode returns null. The same holds for
     * every string setter here.
     */
    public void setDeployCode(String value) {
        prefs.edit().putString(csrsDeployCodeKey, value).apply();
    }

    public void setDeployData(String value) {
        prefs.edit().putString(csrsDeployDataKey, value).apply();
    }

    public void setDeploySettingDone(boolean value) {
        prefs.edit().putBoolean(csrsDeploySettingDoneKey, value).apply();
    }

    public void setOnPremiseAddress(String value) {
        prefs.edit().putString(csrsOnPremiseAddressKey, value).apply();
    }

    public void setEnableOnPremise(boolean value) {
        prefs.edit().putBoolean(csrsEnableOnPremiseKey, value).apply();
    }

    public void setOnPremiseRelay(String value) {
        prefs.edit().putString(csrsOnPremiseRelayKey, value).apply();
    }

    public void setDeployTeamCode(String value) {
        prefs.edit().putString(csrsDeployTeamCodeKey, value).apply();
    }

    public void setDeployTeamName(String value) {
        prefs.edit().putString(csrsDeployTeamNameKey, value).apply();
    }

    public void setDeployTeamOwner(String value) {
        prefs.edit().putString(csrsDeployTeamOwnerKey, value).apply();
    }

    // SessionInfoProvider: the team a deploy code joined the device to

    @Override
    public void applyInfo(AgentSession instance, AgentSession.SessionInfo info) {
        // Three separate asynchronous edits rather than one, so a reader in between may see a
        // partially updated team.
        setDeployTeamCode(info.accountToken);
        setDeployTeamName(info.accountId);
        setDeployTeamOwner(info.accountName);
    }

    @Override
    public AgentSession.SessionInfo getSessionInfo() {
        AgentSession.SessionInfo info = new AgentSession.SessionInfo();
        info.accountToken = getDeployTeamCode();
        info.accountId = getDeployTeamName();
        info.accountName = getDeployTeamOwner();
        return info;
    }

    /**
     * Returns the team name, matching the slot where applyInfo stores accountId.
     */
    @Override
    public String getAccountId() {
        return getDeployTeamName();
    }

    @Override
    public String getAccountName() {
        // Returns the team owner, where applyInfo stores accountName.
        return getDeployTeamOwner();
    }
}
