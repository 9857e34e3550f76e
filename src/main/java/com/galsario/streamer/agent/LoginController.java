package com.galsario.streamer.agent;

import com.galsario.streamer.BraravikContextWrapper;
import com.galsario.streamer.account.ServerAccount;

/**
 * Login requests and retries are posted as handler messages and run later on the binder's looper.
 */
public interface LoginController {

    /**
     * Start login routine
     * @param account login info
     */
    void requestLogin(ServerAccount account);

    /**
     * scheduled login retry
     * @param delay is need delay before login retry.
     */
    void scheduleLoginRetry(boolean delay);

    /**
     * clear all the pending login request or retry
     */
    void clearPendingLogin();

    /**
     * Only removes pending user-login messages; unlike resetLoginRetry, the retry count is kept.
     */
    void stopLoginRetry();

    /**
     * reset delay retry count for next retry
     */
    void resetLoginRetry();

    /**
     * return the result of login
     * @return  {@link AgentAuthResult}
     */
    AgentAuthResult getState();

    /**
     * check whether the login is on going
     * @return true when it is doing login routine. False otherwise
     */
    boolean isLoginBusy();

    /**
     * check whether the login executor can be used
     * @return true when the login executor is ready. False otherwise
     */
    boolean isExecutorReady();

    void updateBraravikContext(BraravikContextWrapper braravikContext);
}
