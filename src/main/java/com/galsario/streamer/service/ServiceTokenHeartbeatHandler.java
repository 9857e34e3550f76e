/*
 * Specializes the JSON heartbeat handler for service-token sessions. Session reports become end
 * tasks without a result code, relay support depends on holding a session token, and token
 * handling moves from policy responses to dedicated tasks. A relay change or token cleanup
 * requests a fresh service token; its success posts the token, refreshes the network report and
 * signals relay ready. A revoked token starts a SessionTask whose key is then posted as the
 * session token.
 */
package com.galsario.streamer.service;

import android.os.Looper;
import android.text.TextUtils;

import app.braravik.task.BraravikTask;
import app.braravik.task.ServiceTokenTask;
import app.braravik.task.SessionTask;
import app.braravik.task2.SessionEndTask;

import com.galsario.braravik.json.BraravikServiceTokenJson;
import com.galsario.braravik.json.BraravikServiceTokensJson;
import com.galsario.streamer.BraravikContextWrapper;
import com.galsario.streamer.agent.AgentAuth2;

import org.slf4j.Logger;

public class ServiceTokenHeartbeatHandler extends BraravikHeartbeatHandler {

    public ServiceTokenHeartbeatHandler(BraravikContextWrapper context, AgentAuth2 agentAuth2, Looper looper, SessionListener listener, Logger logger) {
        super(context, agentAuth2, looper, listener, logger);
    }

    @Override
    protected BraravikTask createRequest(int result, int conntype, int action, boolean pruneReport,
                                       String udid, String message) {
        // The result code is dropped, while conntype, action, prune flag, udid and token still go
        // into the end task.
        return new SessionEndTask(account, conntype, action, pruneReport, udid, message);
    }

    @Override
    public boolean isRelaySupported() {
        // Relay counts as supported only while a non-empty session token is held.
        return !TextUtils.isEmpty(sessionTokenValue());
    }

    /**
     * Empty, so policy responses no longer touch the service token.
     */
    @Override
    protected void applyServiceTokens(BraravikServiceTokensJson json) {
    }

    @Override
    protected void handleServiceNameResponse(SessionTask task, int status) {
        switch (status) {
            case 2:
                postSessionToken(task.getSessionKey(), null);
                break;
            default:
                break;
        }
    }

    /**
     * Status 7 retries after randomInRange(60, 600) and 8/9 after computeBackoff's result, both
     * scaled by 1000, when requestRelayNow allows. A success without a token body does nothing.
     */
    @Override
    protected void handleServiceTokenResponse(ServiceTokenTask task, int status) {
        switch (status) {
            case 2:
                BraravikServiceTokenJson json = task.getToken();
                if (json != null) {
                    postSessionToken(null, json.getToken());
                    refreshNetwork();
                    notifyRelayReady();
                }
                break;
            case 7:
                if (requestRelayNow(status)) {
                    scheduleTokenExpiry(getRelayPeriod() * 1000);
                }
                break;
            case 8:
            case 9:
                if (requestRelayNow(status)) {
                    scheduleTokenExpiry(getHeartbeatPeriod() * 1000);
                }
                break;
            default:
                break;
        }
    }

    private static int getHeartbeatPeriod() {
        return computeBackoff(0, 600, 0, 60, 3600);
    }

    private static int getRelayPeriod() {
        return randomInRange(60, 600);
    }

    @Override
    protected void onRelayInfoChanged(final ConnectionParams newRelay) {
        onTokenCleanup();
    }

    @Override
    protected void onTokenCleanup() {
        logger.trace("");
        // This is the listener, so the result reaches handleServiceTokenResponse through onResult.
        ServiceTokenTask service = new ServiceTokenTask(account, 8, 1, 1, 1, null);
        service.setListener(this);
        service.start();
    }

    @Override
    public void onTokenRevoked(String token) {
        // A null or empty token is ignored.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        SessionTask task = new SessionTask(account, token);
        task.setListener(this);
        task.start();
    }
}
