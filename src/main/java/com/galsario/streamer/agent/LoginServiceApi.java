package com.galsario.streamer.agent;

/**
 * What StreamerService asks of the in-process login service (LoginBinder).
 */
public interface LoginServiceApi {
    void startObserving();

    void stopObserving();

    boolean isLoginBusy();

    void resetFlags();

    void forceConfigPoll();

    void requestDeviceBoot();

    boolean setRmmServer(String rmmCode);

    void clearRmmAuth();

    void restartLogin();

    AgentAuth2 getAgentAuth();

    void shutdown(boolean quit, boolean logoff);

    void stopAll();
}
