/*
 * Runs agent login for the service on the looper passed to the constructor, through four message
 * kinds: device boot, config polling, auto login and user login. Each handler checks the account,
 * drops the request if the executor reports logged in or is not idle, and otherwise calls
 * executor.login or loginWithAccount for either agentAuth or rmmSession. Auth results reach
 * stateObserver only after startObserving. It forwards each state to the StateListeners, maps
 * failures to error reasons, schedules backoff retries and replays RMM messages that were
 * deferred. Two retry counters are kept: one for auto login here and one for user login in
 * ControllerImpl.
 */
package com.galsario.streamer.agent;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import androidx.core.util.Pair;

import com.galsario.braravik.json.BraravikCommandJson;
import com.galsario.streamer.BraravikContextWrapper;
import com.galsario.streamer.account.RoAccount;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.service.ComponentProvider;
import com.galsario.streamer.service.CloudServiceBase;
import com.galsario.streamer.service.SettingsAccess;
import com.galsario.streamer.utils.NetworkUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The component bound by {@link com.galsario.streamer.StreamerService} for managing login
 */
public class LoginBinder extends Binder implements LoginServiceApi {
    // define the private message
    private static final int MSG_DEVICE_BOOT = 1;
    /**
     * These what codes select the branch in MessageHandler.handleMessage, and removeMessages uses
     * them to cancel pending work of one kind.
     */
    private static final int MSG_CONFIG_POLLING = 2;
    private static final int MSG_AUTO_LOGIN = 3;
    private static final int MSG_USER_LOGIN = 4;

    // Auto/User login types
    private enum UserLoginType {
        /**
         * Sent by ordinal in arg1 and decoded with values()[arg1]. An arg1 outside this range
         * would throw when the message is handled.
         */
        ARG_USER_LOGIN_NEW,
        ARG_USER_LOGIN_RETRY
    }

    /**
     * RETRY ignores the account and calls loginWithAccount. RMM logs rmmSession in and is the only
     * kind put into messageQueue while the executor is not idle.
     */
    private enum AutoLoginType {
        ARG_AUTO_LOGIN_NEW,
        ARG_AUTO_LOGIN_RETRY,
        ARG_AUTO_LOGIN_RMM
    }

    // time constants
    private static final int CONFIG_POLL_INTERVAL_MS = 30 * 1000;

    // retry constants
    private static final int RETRY_DELAY_BASE = 30;
    /**
     * These are seconds passed to CloudServiceBase.computeBackoff. Its result is multiplied by
     * 1000 to give the millisecond delay.
     */
    private static final int RETRY_DELAY_FLOOR = 0;
    private static final int RETRY_DELAY_STEP = 10;
    private static final int RETRY_DELAY_CAP = 3600;

    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    /**
     * One executor serves both agentAuth and rmmSession, so a login of either one makes the other
     * wait until it is idle again.
     */
    private final AgentAuthManager executor;
    private final AgentAuth agentAuth;
    private final RmmSession rmmSession;
    private final SettingsAccess settings;
    private final LoginResultListener resultListener;
    private final Context context;

    /**
     * Backoff step for delayed auto-login retries. It grows only on delayed scheduling and is
     * reset on ST_LOGGED, shutdown and stopAll. User retries use ControllerImpl.retryCount
     * instead.
     */
    private int retryCount = 0;
    /**
     * Set by shutdown and cleared by resetFlags. Only the ST_STOPPED branch of stateObserver reads
     * these flags.
     */
    private boolean isQuitting = false;
    private boolean forceLogoff = false;
    private volatile Handler handler;
    private volatile Looper looper;
    /**
     * RMM auto-login messages deferred while the executor was not idle. A failure sends the head
     * and removes it; other states send it and keep it. The queue is emptied on LOGGED and on
     * shutdown.
     */
    private final LinkedBlockingQueue<Message> messageQueue = new LinkedBlockingQueue<>();
    /**
     * Last dispatched state, replayed to each new listener. It stays null until the first
     * dispatch, so an early listener receives null.
     */
    private AgentAuthResult currentState;

    public LoginBinder(Context context, Looper looper,
                       SettingsAccess settings,
                       AgentAuth agentAuth,
                       LoginResultListener resultListener,
                       AgentAuthManager executor,
                       BraravikContextWrapper braravikContext) {
        this.looper = looper;
        this.settings = settings;
        this.agentAuth = agentAuth;
        this.context = context;
        this.resultListener = resultListener;
        // All four message kinds are handled on this looper's thread, in the order they were
        // posted.
        this.handler = new MessageHandler(this.looper);
        this.executor = executor;
        this.rmmSession = new RmmSession(context, braravikContext, settings, executor);

    }

    /**
     * Its only caller passes a copy, because the looper recycles the original after handleMessage
     * returns.
     */
    private void enqueueMessage(Message message) {
        messageQueue.add(message);
        logger.trace("this:{}, message:{}, size:{}", this, message, messageQueue.size());
    }

    /*
     * observer of the executor's auth results
     */
    private final AgentAuthManager.AgentAuthObserver stateObserver = new AgentAuthManager.AgentAuthObserver() {
        // Called by the executor for each result, but only once startObserving has added this
        // observer. Every branch except FAILED posts the result unchanged. FAILED posts a copy
        // whose error reason has been rewritten.
        @Override
        protected void onAuthResult(AgentAuth agentAuth, AgentAuthResult result) {

            if (result == null) {
                return;
            }
            AgentAuth.AgentAuthState state = result.getState();
            result.getErrorMessage();
            result.getErrorCode();
            int reason = result.getErrorReason();
            switch (state) {
                case ST_UNINIT:
                    postState(result);
                    break;
                case ST_LOGGING:
                    postState(result);
                    break;
                case ST_LOGGED:
                    postState(result);
                    // This removes every pending MSG_AUTO_LOGIN, including backoff retries and RMM
                    // messages, so nothing re-logs in over the new session.
                    resetRetryCount();
                    // remove all the rest login message
                    messageQueue.clear();
                    if (resultListener != null) {
                        resultListener.onLoginResult(true, agentAuth);
                    }

                    handleLogoutCommands(agentAuth);

                    break;
                // The listener hears about the failure first. If a logout command is present,
                // nothing is posted and nothing is retried. Otherwise the reason is remapped. For
                // example, reason 7 with the network up becomes -96 and is retried, while reason
                // 12 keeps its value and is not retried.
                case FAILED:

                    int errorReason = reason;
                    boolean needRetry = false;

                    if (resultListener != null) {
                        resultListener.onLoginResult(false, agentAuth);
                    }
                    if (handleLogoutCommands(agentAuth)) {
                        break;
                    }
                    // With the network down the reason is always -100 and no retry is scheduled.
                    if (!NetworkUtils.isNetworkConnected(context)) {
                        errorReason = -100;
                    } else {
                        switch (reason) {
                            // these reasons are kept as they are, without retry
                            case 3:
                            case 11:
                            case 12:
                            case 13:
                                break;
                            case 7:
                                errorReason = -96;
                                needRetry = true;
                                break;
                            default:
                                errorReason = -97;
                                needRetry = true;
                                break;
                        }
                    }

                    postState(new AgentAuthResult.AgentAuthResultBuilder(result)
                            .withErrorReason(errorReason)
                            .build());
                    // A retry is scheduled only for read-only accounts, and it is delayed by the
                    // auto-login backoff. Other failures instead replay the oldest deferred RMM
                    // message.
                    if (needRetry && result.getAccount().isReadOnly()) {
                        scheduleAutoLogin(agentAuth, true, result.getAccount(), true);
                    } else {
                        Message msg = peekMessage();
                        if (msg != null) {
                            // removeMessage matches on what, arg1 and arg2 only. Every deferred
                            // entry is an RMM auto-login with arg2 0, so the whole queue is
                            // emptied, not just its head.
                            removeMessage(msg);
                            try {
                                // A copy: the looper recycles each message it has handled.
                                Message.obtain(msg).sendToTarget();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case ST_STOPPING:
                    postState(result);
                    break;
                case ST_STOPPED:
                    postState(result);
                    logger.trace("isQuit:{}, forceLogoff:{}, rmmIsValid:{}",
                            isQuitting, forceLogoff, rmmSession.hasAccessToken());
                    // After a quitting shutdown no RMM login is started.
                    if (isQuitting) {
                        return;
                    }

                    if (rmmSession.hasAccessToken()) {

                        // After a forced logoff that was not a quit, the RMM session logs in again
                        // with the RMM license if it still holds an access token.
                        if (forceLogoff) {
                            ServerAccount account = settings.getLicense(SettingsAccess.LicenseSource.RMM);
                            handler.obtainMessage(MSG_AUTO_LOGIN, AutoLoginType.ARG_AUTO_LOGIN_RMM.ordinal(), 0, new Pair<>(rmmSession, account))
                                    .sendToTarget();
                        }
                    }
                    break;
                default:
                    postState(result);
                    // For other states the head is replayed but left queued. It is removed only on
                    // FAILED, ST_LOGGED or shutdown.
                    Message msg = peekMessage();
                    if (msg != null) {
                        try {
                            Message.obtain(msg).sendToTarget();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Listeners run on the caller's thread while the lock is held. addStateListener takes the same
     * lock, so a new listener receives either the old state followed by this one, or this one
     * alone.
     */
    private void dispatchState(AgentAuthResult state) {

        // notify the subscribers and keep the last state
        synchronized (stateListeners) {

            for (StateListener l : stateListeners) {
                l.onStateChanged(state);
            }

            currentState = state;
        }

    }

    /**
     * Returns true at the first command carrying forceLogOff or removeRmm; removeRmm also clears
     * the RMM auth. A null response or null command list gives false.
     */
    private boolean handleLogoutCommands(AgentAuth agentAuth) {
        boolean ret = false;
        logger.trace("+");
        SessionConfig response = agentAuth.getResponse();

        if (response == null || response.commands == null) {
            ret = false;
        } else {
            for (BraravikCommandJson json : response.commands) {
                if (json.isForceLogOff()) {
                    ret = true;
                    break;
                } else if (Boolean.TRUE == json.isRemoveRmm()) {
                    clearRmmAuth();
                    ret = true;
                    break;
                }
            }
        }
        logger.trace("-, ret:{}", ret);
        return ret;
    }

    /**
     * msg.obj must be a Pair of an AgentAuth (rmmSession for the RMM kind) and a ServerAccount.
     * Any other content fails its cast.
     */
    private void handleAutoLogin(Message msg) {
        final AutoLoginType loginType = AutoLoginType.values()[msg.arg1];

        // Fetch the associated information 
        Pair<?, ?> related = (Pair<?, ?>) msg.obj;
        AgentAuth agentAuth = (AgentAuth) related.first;
        ServerAccount authAccount = (ServerAccount) related.second;
        logger.trace("loginType:{} AgentAuth:{}", loginType, agentAuth.getType());

        // Verify the auth & account
        switch (loginType) {
            case ARG_AUTO_LOGIN_NEW:
                // A missing field, or a read-only account without a deviceId, fails with -98
                // before the executor is asked.
                if (!authAccount.hasRequiredFields()) {
                    postState(new AgentAuthResult.AgentAuthResultBuilder()
                            .withState(AgentAuth.AgentAuthState.FAILED)
                            .withErrorReason(-98)
                            .build());
                    return;
                }
                if (authAccount instanceof RoAccount && TextUtils.isEmpty(((RoAccount) authAccount).deviceId)) {
                    postState(new AgentAuthResult.AgentAuthResultBuilder()
                            .withState(AgentAuth.AgentAuthState.FAILED)
                            .withErrorReason(-98)
                            .build());
                    return;
                }
                // A request that arrives while the executor reports logged in is dropped silently.
                if (isLoginBusy()) {
                    return;
                }

                if (!isExecutorReady()) {
                    logger.warn("discard the auth auto retry message, ARG_AUTO_LOGIN_NEW");
                    return;
                }
                executor.login(agentAuth, authAccount);
                break;
            case ARG_AUTO_LOGIN_RETRY:
                if (isLoginBusy()) {
                    return;
                }
                if (!isExecutorReady()) {
                    logger.warn("discard the auth auto retry message, ARG_AUTO_LOGIN_RETRY");
                    return;
                }
                executor.loginWithAccount(agentAuth);
                break;
            case ARG_AUTO_LOGIN_RMM:
                if (isLoginBusy()) {
                    return;
                }
                // Unlike NEW and RETRY, an RMM request made while the executor is not idle is
                // kept. Its copy is replayed from stateObserver on a later result.
                if (!isExecutorReady()) {
                    logger.trace("mExecutor state:{}", executor.getResult());
                    enqueueMessage(Message.obtain(msg));
                    return;
                }
                // Without an access token the RMM request is dropped without posting any state.
                if (rmmSession.hasAccessToken()) {
                    executor.login(rmmSession, authAccount);
                }

                break;
            default:
                logger.warn("invalid login type:{}", loginType);
                break;
        }
    }

    /**
     * context must implement ComponentProvider, or this cast throws. While the user is not logged
     * in, the method returns before rescheduling, so the 30 s polling stops until it is started
     * again.
     */
    private void pollConfigMode(boolean isResetRetry) {
        if (!((ComponentProvider) context).isLoggedIn()) {
            return;
        }
        logger.trace("+ isResetRetry:{}", isResetRetry);
        try {
            ServerAccount confAccount = settings.getLicense(SettingsAccess.LicenseSource.CONF);
            ServerAccount lastAccount = agentAuth.getLoginType();

            // A missing CONF license goes through the catch below. It posts FAILED with -99 unless
            // the executor is already logged in.
            if (confAccount == null) throw new FileNotFoundException("Cannot read config file, or haven't exist such file");

            if (confAccount.equals(lastAccount)) {
                // See if rescheduling retry if forced or required
                if (!executor.isLogged() && (isResetRetry || null == lastAccount)) {
                    scheduleAutoLogin(agentAuth, false, confAccount, false);
                }
            } else {
                // New configuration
                logger.trace("configuration changed");
                // For a changed config, a login is started only when the executor is idle.
                // Otherwise the stored session is cleared.
                if (!executor.isIdle()) {
                    settings.clearSession();
                } else {
                    scheduleAutoLogin(agentAuth, false, confAccount, false);
                }
            }
        } catch (FileNotFoundException e) {
            logger.warn("Failed to handle config mode polling - {}", e.getMessage());
            if (!executor.isLogged()) {
                postState(new AgentAuthResult.AgentAuthResultBuilder()
                        .withState(AgentAuth.AgentAuthState.FAILED)
                        .withErrorMessage(null)
                        .withErrorReason(-99)
                        .withErrorCode(null)
                        .build());
            }
        }

        // Re-schedule re-polling only while the network is connected
        if (NetworkUtils.isNetworkConnected(context)) {
            // Removing first keeps at most one poll pending. The rescheduled poll has arg1 0, so
            // it does not force a retry.
            handler.removeMessages(MSG_CONFIG_POLLING);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CONFIG_POLLING), CONFIG_POLL_INTERVAL_MS);
        }
        logger.trace("-");
    }

    private void handleDeviceBoot() {
        logger.trace("");
        // Logs in at once with the DEFAULT license, as a new login with no backoff.
        scheduleAutoLogin(agentAuth, false, settings.getLicense(SettingsAccess.LicenseSource.DEFAULT), false);
    }

    /**
     * Mirrors handleAutoLogin without the RMM case. The RETRY message carries no object, so
     * userAccount is null there and is not used.
     */
    private void handleUserLogin(UserLoginType loginType, ServerAccount userAccount) {
        logger.trace("");
        switch (loginType) {
            case ARG_USER_LOGIN_NEW:
                if (!userAccount.hasRequiredFields()) {
                    postState(new AgentAuthResult.AgentAuthResultBuilder()
                            .withState(AgentAuth.AgentAuthState.FAILED)
                            .withErrorReason(-98)
                            .build());
                    return;
                }
                if (userAccount instanceof RoAccount && TextUtils.isEmpty(((RoAccount) userAccount).deviceId)) {
                    postState(new AgentAuthResult.AgentAuthResultBuilder()
                            .withState(AgentAuth.AgentAuthState.FAILED)
                            .withErrorReason(-98)
                            .build());
                    return;
                }
                if (isLoginBusy()) {
                    return;
                }
                if (!isExecutorReady()) {
                    logger.warn("discard the user login message, ARG_USER_LOGIN_NEW");
                    return;
                }
                executor.login(agentAuth, userAccount);
                break;
            case ARG_USER_LOGIN_RETRY:
                if (isLoginBusy()) {
                    return;
                }
                if (!isExecutorReady()) {
                    logger.warn("discard the user login message, ARG_USER_LOGIN_NEW");
                    return;
                }
                executor.loginWithAccount(agentAuth);
                break;
        }
    }

    private final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            logger.trace("Message:{}", msg.toString());

            switch (msg.what) {
                case MSG_CONFIG_POLLING:
                    logger.trace("MSG_CONFIG_MODE_POLLING");
                    // Only a positive arg1, such as the 1 sent by forceConfigPoll and
                    // restartLogin, forces a retry.
                    boolean isResetRetry = msg.arg1 <= 0 ? false : true;
                    pollConfigMode(isResetRetry);
                    break;
                case MSG_AUTO_LOGIN:
                    logger.trace("MSG_AUTO_LOGIN_RETRY");
                    handleAutoLogin(msg);
                    break;
                case MSG_USER_LOGIN:
                    logger.trace("MSG_USER_LOGIN");
                    UserLoginType loginType = UserLoginType.values()[msg.arg1];
                    ServerAccount userAccount = (ServerAccount) msg.obj;
                    handleUserLogin(loginType, userAccount);
                    break;
                case MSG_DEVICE_BOOT:
                    logger.trace("MSG_DEVICE_BOOT");
                    handleDeviceBoot();
                    break;
            }

        }
    }

    private void postState(AgentAuthResult result) {
        dispatchState(result);
    }

    /**
     * Removes every MSG_AUTO_LOGIN, so pending RMM logins are cancelled as well as backoff
     * retries.
     */
    private void resetRetryCount() {

        logger.trace("");

        retryCount = 0;
        handler.removeMessages(MSG_AUTO_LOGIN);

    }

    /**
     * Pair of the last auto login scheduled, used as the object token for cancelling it.
     */
    private Pair<AgentAuth, ServerAccount> scheduledLogin;

    /**
     * Schedules an auto login, optionally delayed by the retry backoff
     */
    private void scheduleAutoLogin(@NonNull AgentAuth agentAuth, boolean retry, @NonNull ServerAccount authAccount, boolean isDelay) {

        logger.trace("isDelay:{}", isDelay);

        // A message is matched by its object, so the one scheduled last is removed by it.
        handler.removeMessages(MSG_AUTO_LOGIN, scheduledLogin);
        scheduledLogin = new Pair<>(agentAuth, authAccount);
        // retry selects RETRY, whose handler ignores authAccount and calls loginWithAccount.
        AutoLoginType autoLoginType = retry ? AutoLoginType.ARG_AUTO_LOGIN_RETRY : AutoLoginType.ARG_AUTO_LOGIN_NEW;
        int loginType = autoLoginType.ordinal();

        if (!isDelay) {
            handler.obtainMessage(MSG_AUTO_LOGIN, loginType, 0, scheduledLogin)
                    .sendToTarget();
        } else {
            // The delay grows with retryCount through computeBackoff. Only this delayed path
            // advances the counter, so an immediate schedule keeps the next delay unchanged.
            int delay = CloudServiceBase.computeBackoff(retryCount, RETRY_DELAY_BASE, RETRY_DELAY_FLOOR, RETRY_DELAY_STEP, RETRY_DELAY_CAP) * 1000;
            logger.trace("delayMills:{}", delay);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_AUTO_LOGIN, loginType, 0, scheduledLogin)
                    , delay);
            retryCount++;
        }
    }

    private void cancelRetry() {
        logger.trace("");
        handler.removeMessages(MSG_AUTO_LOGIN);
    }

    /**
     * The single controller handed to every bound client, so all clients share one user-retry
     * counter.
     */
    private final ControllerImpl controller = new ControllerImpl();

    public LoginController getController() {
        return controller;
    }

    public interface StateListener {
        void onStateChanged(AgentAuthResult state);
    }

    /**
     * This list also serves as the lock for currentState.
     */
    private final ArrayList<StateListener> stateListeners = new ArrayList<>();

    public void addStateListener(StateListener l) {
        synchronized (stateListeners) {
            stateListeners.add(l);
            // The new listener is called at once, under the lock, with the last state, which may
            // be null.
            l.onStateChanged(currentState);
        }
    }

    public void removeStateListener(StateListener l) {
        synchronized (stateListeners) {
            stateListeners.remove(l);
        }
    }

    /*
     * methods for service stub
     */
    @Override
    public final void startObserving() {
        logger.trace("");
        executor.addObserver(stateObserver);

    }

    @Override
    public final boolean isLoginBusy() {
        // Returns true while the executor reports logged in. Every login handler drops its request
        // in that case.
        return executor.isLogged();
    }

    private boolean isExecutorReady() {
        return executor.isIdle();
    }

    @Override
    public final void stopObserving() {
        logger.trace("");

        // Clears messages of every kind, config polling included. Polling resumes only through
        // forceConfigPoll, restartLogin or a new message.
        handler.removeCallbacksAndMessages(null);
        executor.deleteObserver(stateObserver);
    }

    @Override
    public final void resetFlags() {
        logger.trace("");
        isQuitting = false;
        forceLogoff = false;
    }

    @Override
    public final void forceConfigPoll() {
        // arg1 1 makes pollConfigMode reschedule a login for an unchanged config. Removing first
        // collapses repeated calls into one poll.
        handler.removeMessages(MSG_CONFIG_POLLING);
        handler.obtainMessage(MSG_CONFIG_POLLING, 1, 0)
                .sendToTarget();
    }

    @Override
    public final void requestDeviceBoot() {
        handler.removeMessages(MSG_DEVICE_BOOT);
        handler.obtainMessage(MSG_DEVICE_BOOT)
                .sendToTarget();
    }

    @Override
    public boolean setRmmServer(String rmmCode) {
        // already has the same rmm?
        String lastRmmCode = rmmSession.getResponse().accessToken;

        if (!TextUtils.equals(rmmCode, lastRmmCode)) {
            agentAuth.setRmmCode(rmmCode);
            rmmSession.setRmmCode(rmmCode);
            // Returns true only when the code changed while the executor was logged in. In that
            // case the code is stored but no login is posted. Every other path returns false.
            if (!isLoginBusy()) {
                ServerAccount account = settings.getLicense(SettingsAccess.LicenseSource.RMM);
                handler.obtainMessage(MSG_AUTO_LOGIN, AutoLoginType.ARG_AUTO_LOGIN_RMM.ordinal(), 0, new Pair<>(rmmSession, account))
                        .sendToTarget();
            } else {
                return true;
            }
        } else {
            logger.trace("had already set the RMM mode ");
        }

        return false;
    }

    @Override
    public void clearRmmAuth() {
        logger.trace("+");
        // clear the RMM code of both the agent auth and the RMM session
        agentAuth.setRmmCode(null);
        rmmSession.setRmmCode(null);
        rmmSession.reset();
        logger.trace("-");
    }

    @Override
    public final void restartLogin() {
        // Posted without removing earlier copies, in this order: boot with the DEFAULT license,
        // forced config poll, then RMM login if a token is held.
        handler.obtainMessage(MSG_DEVICE_BOOT)
                .sendToTarget();
        handler.obtainMessage(MSG_CONFIG_POLLING, 1, 0)
                .sendToTarget();

        if (rmmSession.hasAccessToken()) {
            ServerAccount account = settings.getLicense(SettingsAccess.LicenseSource.RMM);
            handler.obtainMessage(MSG_AUTO_LOGIN, AutoLoginType.ARG_AUTO_LOGIN_RMM.ordinal(), 0, new Pair<>(rmmSession, account))
                    .sendToTarget();
        }
    }

    /**
     * Looks at the head without removing it. The result is null when the queue is empty.
     */
    private Message peekMessage() {
        logger.trace("this:{}, size:{}", this, messageQueue.size());
        Message msg = messageQueue.peek();
        logger.trace("message:{}", msg);

        return msg;
    }

    private void removeMessage(Message msg) {

        logger.trace("message:{}", msg);

        if (msg == null) {
            return;
        }

        Iterator<Message> iterator = messageQueue.iterator();
        while (iterator.hasNext()) {
            Message m = iterator.next();

            if (m == null) continue;
            if (m.what == msg.what && m.arg1 == msg.arg1 && m.arg2 == msg.arg2) {
                iterator.remove();
            }
        }
    }

    @Override
    public AgentAuth2 getAgentAuth() {
        // Returns the executor's current session, which may be rmmSession rather than agentAuth.
        return executor.getCurrent();
    }

    @Override
    public final void shutdown(boolean isQuit, boolean isLogoff) {
        logger.trace("+, quitApp:{}, isForceLogoff:{}", isQuit, isLogoff);

        // The flags are stored before the sessions are reset. stateObserver reads them on the next
        // ST_STOPPED.
        isQuitting = isQuit;
        forceLogoff = isLogoff;

        resetRetryCount();
        controller.resetLoginRetry();

        // Auto and user login messages and the deferred queue are dropped, but pending boot and
        // config-poll messages stay.
        messageQueue.clear();

        agentAuth.reset();
        rmmSession.reset();
        logger.trace("-");
    }

    @Override
    public final void stopAll() {
        // Cancels every handler message kind and resets both retry counters. The deferred RMM
        // queue and the sessions are left as they are.
        handler.removeMessages(MSG_DEVICE_BOOT);
        handler.removeMessages(MSG_CONFIG_POLLING);
        resetRetryCount();
        controller.resetLoginRetry();
    }

    /**
     * Keeps its own retryCount for user-login backoff, separate from the outer auto-login counter.
     */
    private class ControllerImpl implements LoginController {

        private int retryCount = 0;

        @Override
        public void clearPendingLogin() {
            logger.trace("");
            // Same effect as stopLoginRetry: every pending user login or retry is removed, and the
            // counter is left as it is.
            handler.removeMessages(MSG_USER_LOGIN);
        }

        @Override
        public boolean isLoginBusy() {
            return LoginBinder.this.isLoginBusy();
        }

        @Override
        public boolean isExecutorReady() {
            return LoginBinder.this.isExecutorReady();
        }

        @Override
        public void stopLoginRetry() {
            logger.trace("");
            handler.removeMessages(MSG_USER_LOGIN);
        }

        @Override
        public void updateBraravikContext(BraravikContextWrapper input) {
            logger.trace("update braravikContext:{}", input != null ? input.hashCode() : null);

            if (agentAuth != null) {
                agentAuth.setConfig(input);
            }

            if (rmmSession != null) {
                rmmSession.setConfig(input);
            }
        }

        @Override
        public void scheduleLoginRetry(boolean delay) {
            logger.trace("");

            handler.removeMessages(MSG_USER_LOGIN);
            if (!delay) {
                handler.obtainMessage(MSG_USER_LOGIN, UserLoginType.ARG_USER_LOGIN_RETRY.ordinal(), 0).sendToTarget();
            } else {
                // Same backoff as auto login, applied to the user counter. The value is in seconds
                // and is turned into milliseconds below.
                int interval = CloudServiceBase.computeBackoff(retryCount, RETRY_DELAY_BASE, RETRY_DELAY_FLOOR, RETRY_DELAY_STEP, RETRY_DELAY_CAP);
                logger.trace("interval:{}", interval);

                handler.sendMessageDelayed(handler.obtainMessage(MSG_USER_LOGIN, UserLoginType.ARG_USER_LOGIN_RETRY.ordinal(), 0),
                        interval * 1000);
                retryCount++;
            }

        }

        @Override
        public void requestLogin(ServerAccount account) {
            logger.trace("");

            // A new request replaces any pending user login or retry, so only the latest account
            // is attempted.
            handler.removeMessages(MSG_USER_LOGIN);
            handler.obtainMessage(MSG_USER_LOGIN, UserLoginType.ARG_USER_LOGIN_NEW.ordinal(), 0, account)
                    .sendToTarget();
        }

        @Override
        public AgentAuthResult getState() {
            return executor.getResult();
        }

        @Override
        public void resetLoginRetry() {
            logger.trace("");
            // Also cancels a pending retry, so the next delayed retry starts again from the first
            // backoff step.
            retryCount = 0;
            handler.removeMessages(MSG_USER_LOGIN);
        }
    }
}
