/*
 * Callback receiving each login outcome and the session it concerns.
 */
package com.galsario.streamer.agent;

public interface LoginResultListener {
    void onLoginResult(boolean success, AgentAuth2 instance);
}
