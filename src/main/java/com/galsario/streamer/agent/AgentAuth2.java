package com.galsario.streamer.agent;

import android.content.Context;

import com.galsario.braravik.json.BraravikPolicysJson;
import com.galsario.braravik.json.BraravikServerJson;

import com.galsario.streamer.BraravikContextWrapper;
import com.galsario.streamer.account.ServerAccount;

import braravik.core.Account2;

/**
 * Read side of one login session; AgentAuth is handed to LoginResultListener as this type.
 */
public interface AgentAuth2 {

    enum AgentType {
        REMOTE,
        SOS,
        CSRS,
        RMM
    }

    void setErrorCode(int code);

    /**
     * apply policy to this session
     *
     * @param policy the policy for this session
     */
    void applyPolicy(BraravikPolicysJson policy);

    AgentType getType();

    /**
     * @return true => authorized, false => revoked.
     */
    boolean isLoginValid();

    /**
     * The account of the last login; the config poll compares it with the config-file account to
     * detect a change.
     */
    ServerAccount getLoginType();

    /**
     * @return the Braravik response of this session
     */
    SessionConfig getResponse();

    /**
     * @param appContext the Application Context
     *
     * @param authAccount the Braravik auth account that had submitted
     */
    BraravikServerJson getServerJson(Context appContext, Account2 authAccount);

    BraravikContextWrapper getBraravikContext();
}
