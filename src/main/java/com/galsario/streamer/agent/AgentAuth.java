package com.galsario.streamer.agent;

import android.content.Context;
import android.text.TextUtils;

import com.galsario.braravik.json.BraravikPolicysJson;
import com.galsario.braravik.json.BraravikServerJson;
import com.galsario.braravik.json.BraravikServiceTokenJson;
import com.galsario.streamer.BraravikContextWrapper;
import com.galsario.streamer.account.ServerAccount;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import braravik.core.Account2;

/**
 * Base for one login type. It owns a working config and a result whose error fields are cleared
 * each time the result is taken.
 */
public abstract class AgentAuth implements Runnable, AgentAuth2 {

    public enum AgentAuthState {
        ST_UNINIT,
        ST_LOGGING,
        ST_LOGGED,
        FAILED,
        ST_STOPPING,
        ST_STOPPED
    }

    public interface AgentAuthListener {
        void onStateChanged(AgentAuth.AgentAuthState event, AgentAuth agentAuth);

        boolean isLogged();

        boolean isIdle();

        boolean isTransitioning();

        boolean isLogging();
    }
    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    /**
     * Original configuration shared by a session
     */
    private BraravikContextWrapper config;

    /**
     * Guards config and currentConfig so a rebuild always reads the config most recently set.
     */
    private Object lock = new Object();

    /**
     * Working configuration, rebuilt from {@link #config} by {@link #rebuildConfig()}
     */
    protected BraravikContextWrapper currentConfig;

    /**
     * AgentAuthListener to receive login result defined as {@link AgentAuthListener}
     */
    protected AgentAuthListener listener;

    /**
     * Account used to login
     */
    private ServerAccount account;

    /**
     * Session response data structured as {@link SessionConfig}
     */
    protected SessionConfig authData;

    /**
     * Result of last authentication as structured {@link AgentAuthResult}
     */
    protected AgentAuthResult result = new AgentAuthResult.AgentAuthResultBuilder().build();

    protected final Context context;

    /**
     * Calls the abstract getType() while the subclass is still being built, so getType() must not
     * depend on subclass fields.
     */
    public AgentAuth(Context context, BraravikContextWrapper config, AgentAuthListener listener) {
        this.context = context;
        setConfig(config);
        this.listener = listener;
        result.setType(getType());
    }

    /**
     * Reset the error fields of {@link #result} once it has been taken
     */
    private final void resetResult() {
        result.setErrorMessage(null);
        result.setErrorReason(0);
        result.setErrorCode(null);
    }

    /**
     * Does nothing for null. Otherwise it drops the secure flag, URLs, user token and custom
     * header so none outlives a session.
     */
    public final static void clearConfig(BraravikContextWrapper config) {
        if (config == null) {
            return;
        }
        config.setSecure2(false);
        config.setServerUrl(null);
        config.setUsername(null);
        config.setPassword(null);
        config.setUserToken(null);
        config.setCustomHeader(null);
    }

    /**
     * Do login on the executor thread, see {@link #doLogin(ServerAccount, boolean)}
     */
    @Override
    public final void run() {
        // Exceptions are logged here, because once submitted they would otherwise sit unseen in
        // the Future.
        try {
            doLogin(account, false);
        } catch (Exception ex) {
            logger.error("Exception:\n", ex);
        }
    }

    /**
     * Perform login of current type, called from {@link #run()}.
     *
     * @param userAccount   a {@link ServerAccount} as input of user credential for login
     */
    abstract void doLogin(ServerAccount userAccount, boolean isLoginValid);

    protected abstract BraravikServiceTokenJson fetchServiceToken(int serviceId);

    protected abstract BraravikPolicysJson fetchPolicy();

    /**
     * Get the account used to login
     *
     * @return the {@link ServerAccount} set by {@link #setAccount(ServerAccount)}
     */
    @Override
    public final ServerAccount getLoginType() {
        return account;
    }

    /**
     * Get login session response data as structured {@link SessionConfig}
     */
    @Override
    public final SessionConfig getResponse() {
        return this.authData;
    }

    /**
     * Check whether the device name of the policy differs from the one of the current config
     */
    @Override
    public final boolean isLoginValid() {
        // True only when the policy device name setting differs from the working config region.
        // Any exception, such as a missing authData or policy, yields false.
        boolean ret = false;
        try {
            ret = !TextUtils.equals(authData.policy.getPolicy().getDevName().getSetting(),
                    currentConfig.getDeviceName());
        }
        catch (Exception ex) {

        }
        logger.trace("ret:{}", ret);
        return ret;
    }

    /**
     * Rebuild the working {@link BraravikContextWrapper} from the original one.
     */
    final BraravikContextWrapper rebuildConfig() {
        // Each call replaces currentConfig with a new wrapper built from config, so earlier
        // changes to the working config are not kept.
        synchronized (lock) {
            currentConfig =
                    new BraravikContextWrapper
                            .BraravikContextWrapperBuilder(config)
                            .build();
            return currentConfig;
        }
    }

    /**
     * Get a copy of {@link AgentAuthResult} of current login session and reset its errors
     */
    public final AgentAuthResult takeResult() {
        // The snapshot takes its session token from the working config, when there is one, before
        // the error fields are cleared. A second call therefore reports no error.
        AgentAuthResult ret =
                new AgentAuthResult.AgentAuthResultBuilder(result)
                        .build();
        BraravikContextWrapper wrapper = getBraravikContext();
        if (wrapper != null) {
            ret.getAccount().sessionToken = wrapper.getSessionId();
        }
        resetResult();
        return ret;
    }

    /**
     * Returns current agent login type as {@link AgentAuth2.AgentType}
     */
    @Override
    public abstract AgentAuth2.AgentType getType();

    /**
     * Returns the {@link BraravikServerJson} for the given account
     */
    @Override
    public abstract BraravikServerJson getServerJson(Context context, Account2 account);

    public abstract boolean isAuthenticated();

    @Override
    public final BraravikContextWrapper getBraravikContext() {
        synchronized (lock) {
            return currentConfig;
        }
    }

    @Override
    public final void applyPolicy(BraravikPolicysJson policys) {
        // The policy is stored even when null, but the custom header changes only for a non-null
        // policy. A null policy leaves the previous header in place.
        authData.policy = policys;
        if (policys != null && policys.getPolicy() != null) {
            currentConfig.setCustomHeader(policys.getPolicy().getCustomHttpHeader());
        }
    }

    protected void applyRmmCode(BraravikServerJson server) {
        if (server == null) {
            return;
        }

        // An RMM node is attached only for a non-empty access token. Otherwise the server's
        // existing RMM value stays.
        if (!TextUtils.isEmpty(authData.accessToken)) {
            BraravikServerJson.BraravikServerRmmNode rmmNode = new BraravikServerJson.BraravikServerRmmNode();
            rmmNode.setRmmCode(authData.accessToken);
            server.setRmm(rmmNode);
        }
    }

    /**
     * Leaves accessToken and forceAuth alone, so a code set through setRmmCode or setErrorCode
     * survives a reset.
     */
    protected final void resetAuthData() {
        authData.devName = null;
        authData.heartbeatPeriod = 0;
        authData.relayPeriod = 0;
        authData.sessionPeriod = 0;
        authData.policy = null;
        authData.serviceToken = null;
        authData.commands = null;
        authData.server = null;
    }

    public void setRmmCode(String rmmCode) {
        authData.accessToken = rmmCode;
    }

    /**
     * Reset the session data of the current login.
     */
    public synchronized void reset() {
        resetAuthData();
    }

    protected final void setAccount(ServerAccount account) {
        this.account = account;
        result.setAccount(account);
    }

    public final void setListener(AgentAuthListener listener) {
        this.listener = listener;
    }

    public final void setConfig(BraravikContextWrapper config) {
        synchronized (lock) {
            this.config = config;
        }
    }

    @Override
    public void setErrorCode(int code) {
        // The code goes into authData.forceAuth, not into result.
        authData.forceAuth = code;
    }
}
