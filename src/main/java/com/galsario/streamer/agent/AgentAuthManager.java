/*
 * Runs AgentAuth logins one at a time on a single background thread and tracks the login state
 * they report back. Each AgentAuth gets this manager as its listener. onStateChanged takes the
 * agent's result, records the new state, remembers the logged-in agent as current and notifies
 * Observers with the agent as argument, but only when the state actually changes. Observers should
 * extend AgentAuthObserver, which copies the manager's result during the callback, because the
 * error fields are cleared right after notification.
 */
package com.galsario.streamer.agent;

import com.galsario.streamer.account.ServerAccount;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentAuthManager extends Observable implements AgentAuth.AgentAuthListener {
    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");
    /**
     * Last state reported through onStateChanged. It starts as ST_UNINIT and is the value every
     * is* query reads.
     */
    private AgentAuth.AgentAuthState state = AgentAuth.AgentAuthState.ST_UNINIT;
    /**
     * Single-thread executor, so submitted logins and tasks run one after another in submission
     * order.
     */
    private ExecutorService executor;
    /**
     * Latest result taken from an agent; its error fields are cleared after each call to
     * notifyObservers.
     */
    private AgentAuthResult result = new AgentAuthResult.AgentAuthResultBuilder().build();
    /**
     * Agent that reached ST_LOGGED. While set, state events from any other agent are ignored; it
     * is cleared again on ST_STOPPED.
     */
    private AgentAuth current;
    /**
     * Futures of submitted logins; finished ones are pruned on each new login, so the list keeps
     * only logins still queued or running plus the newest one.
     */
    List<Future<?>> futures = new ArrayList<>();

    public AgentAuthManager() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Reset {@link AgentAuthResult} after it has been notified to {@link java.util.Observer}
     */
    private final void resetResult() {
        result.setErrorMessage(null);
        result.setErrorReason(0);
        result.setErrorCode(null);
    }

    /**
     * Set the {@link AgentAuth} that is currently logged in
     */
    private final void setCurrent(AgentAuth current) {
        this.current = current;
    }

    /**
     * Start login of the given {@link AgentAuth} on the executor thread
     */
    private void startLogin(AgentAuth agentAuth, ServerAccount account) {
        // Stores the account on the agent and in its result, where run() reads it back for
        // doLogin.
        agentAuth.setAccount(account);

        // Assign the listener
        agentAuth.setListener(this);

        // Finished futures are dropped before the new one is kept.
        for (Iterator<Future<?>> it = futures.iterator(); it.hasNext(); ) {
            if (it.next().isDone()) {
                it.remove();
            }
        }
        futures.add(executor.submit(agentAuth));
    }

    @Override
    public void addObserver(Observer o) {
        logger.trace("observer:{}", o);
        super.addObserver(o);
    }

    @Override
    public synchronized void deleteObserver(Observer o) {
        logger.trace("observer:{}", o);
        super.deleteObserver(o);
    }

    @Override
    public final void onStateChanged(AgentAuth.AgentAuthState event, AgentAuth agentAuth) {
        logger.trace("old state:{}, new state:{}", state, event);
        // Events from a different agent while one is current are dropped before result or state is
        // touched.
        if (current != null && !current.equals(agentAuth)) {
            logger.warn("setState by another agentAuth:{}", agentAuth);
            return;
        }
        // takeResult returns a copy and clears the agent's own error fields, so each error is
        // handed over once. result is replaced even when the state below does not change.
        result = agentAuth.takeResult();
        result.setState(event);

        // Report result on new state
        if (!state.equals(event)) {
            state = event;

            if (AgentAuth.AgentAuthState.ST_LOGGED == event) {
                setCurrent(agentAuth);
            } else if (AgentAuth.AgentAuthState.ST_STOPPED == event) {
                setCurrent(null);
            }

            // Notify observers if the state is changed
            setChanged();
            notifyObservers(agentAuth);
        }
    }

    @Override
    public final boolean isLogging() {
        return this.state == AgentAuth.AgentAuthState.ST_LOGGING;
    }
    @Override
    public final boolean isLogged() {
        return this.state == AgentAuth.AgentAuthState.ST_LOGGED;
    }
    @Override
    public final boolean isIdle() {
        // FAILED counts as idle, while ST_LOGGED is neither idle nor transitioning.
        return this.state == AgentAuth.AgentAuthState.ST_UNINIT ||
                this.state == AgentAuth.AgentAuthState.ST_STOPPED ||
                this.state == AgentAuth.AgentAuthState.FAILED;
    }
    @Override
    public final boolean isTransitioning() {
        return this.state == AgentAuth.AgentAuthState.ST_LOGGING ||
                this.state == AgentAuth.AgentAuthState.ST_STOPPING;
    }

    public final void login(AgentAuth agentAuth, ServerAccount account) {
        logger.trace("");
        startLogin(agentAuth, account);
    }

    public final void loginWithAccount(AgentAuth agentAuth) {
        logger.trace("");

        // Reuses the account stored on the agent by an earlier login; without one, nothing is
        // submitted.
        if(agentAuth.getLoginType() == null) {
            logger.warn("Skip, missing account info");
            return;
        }

        login(agentAuth, agentAuth.getLoginType());
    }

    public synchronized void resetCurrent() {
        logger.trace("");
        if (current != null) {
            current.reset();
        }
    }

    public synchronized void resetAgent(AgentAuth auth) {
        logger.trace("");
        auth.reset();
    }

    public AgentAuth getCurrent() {
        return this.current;
    }

    public AgentAuthResult getResult() {
        return this.result;
    }

    public boolean isInState(AgentAuth.AgentAuthState state) {
        return this.state.equals(state);
    }

    @Override
    public void notifyObservers(Object arg) {
        // Observers run synchronously inside super.notifyObservers, so they see the error fields
        // before resetResult clears them.
        super.notifyObservers(arg);
        resetResult();
    }

    public final void submitTask(Runnable task) {
        // Runs on the same single thread as logins, so the task waits behind any queued login.
        executor.submit(task);
    }

    public static abstract class AgentAuthObserver implements Observer {
        @Override
        public final void update(Observable observable, Object o) {
            // Assumes it is registered only on an AgentAuthManager that passes an AgentAuth as
            // argument; otherwise the casts throw ClassCastException.
            AgentAuthManager manager = (AgentAuthManager) observable;
            // Hands over a copy of the manager's result, so the subclass keeps the error fields
            // after resetResult clears the shared instance.
            onAuthResult((AgentAuth)o, new AgentAuthResult.AgentAuthResultBuilder(manager.result)
                    .build());
        }
        protected abstract void onAuthResult(AgentAuth auth, AgentAuthResult result);
    }
}
