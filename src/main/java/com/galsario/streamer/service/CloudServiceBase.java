package com.galsario.streamer.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.utils.NetworkUtils.AddressInfo;

import androidx.core.util.Supplier;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Implements Handler.Callback so the main handler routes MSG_HEARTBEAT into handleMessage below
 * rather than needing a Handler subclass.
 */
abstract public class CloudServiceBase implements Handler.Callback {
    private final SessionListener listener;
    protected final Logger logger;

    private final Handler handler;

    // worker thread controlling fields
    private boolean started;
    /**
     * Both worker fields are volatile so a reference assigned in startWorker is visible to
     * scheduling calls made from other threads.
     */
    private volatile Handler workerHandler;
    private volatile Looper workerLooper;

    // streaming session
    private SessionInfo session;
    private PeerInfo clientState;
    private ServerAccount streamConfig;

    // session token and session ID of the current session
    private String sessionToken;
    private String sessionId;
    /**
     * Starts as an empty ConnectionParams and is replaced by the value returned from withPort or
     * withAddress, never modified in place here.
     */
    private ConnectionParams relayInfo = new ConnectionParams();

    // SRS server config
    private String srsHost;
    private int srsPort;
    private Supplier<List<AddressInfo>> networkInfoSupplier;

    // scheduling
    protected static final int DEFAULT_INTERVAL_SEC = 600;
    protected static final int MIN_DELAY_SEC = 0;
    protected static final int RETRY_MIN_SEC = 60;
    protected static final int RETRY_MAX_SEC = 60 * 60;
    protected static final int RETRY_BASE_SEC = 60;
    protected static final int SESSION_INTERVAL_SEC = 10 * 60;


    public final static long HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);
    public final static long FIVE_MINUTES_MILLIS = TimeUnit.MINUTES.toMillis(5);
    public final static long TWELVE_HOURS_MILLIS = TimeUnit.HOURS.toMillis(12);
    /**
     * Upper bound for backoffInterval's doubling; setMaxInterval changes it, but only for later
     * doublings.
     */
    private long maxIntervalMillis = HOUR_MILLIS;

    // actual scheduling variables
    protected long defaultIntervalMillis = FIVE_MINUTES_MILLIS;
    protected long sessionIntervalMillis = FIVE_MINUTES_MILLIS;

    // hysteresis
    private long lastHeartbeatMillis;

    // ifconfig
    private List<AddressInfo> networkInfo = Arrays.asList();

    /**
     * Lives on the main handler, so it cannot clash with the worker's EXIT_OPEN_RELAY, which has
     * the same value on a different Handler.
     */
    private static final int MSG_HEARTBEAT = 1;

    /**
     * Null-aware equality: two nulls are equal, and a null and a non-null string are not.
     */
    private static boolean safeEquals(@Nullable String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    // interface methods
    /////////////////////////////////////////////////////

    /**
     * Sends a heartbeat to the cloud service.
     */
    protected abstract void sendHeartbeat();

    /**
     * Called on the worker thread when the network interface list has changed.
     *
     * @param forceClose always false when called from the worker thread
     * @param srs_host srs host address
     * @param srs_port srs server port
     * @param networkInfo list of updated network interface information
     */
    protected abstract void onNetworkChanged(boolean forceClose, String srs_host, int srs_port, List<AddressInfo> networkInfo);

    /**
     * Notifies server of the session start.
     *
     * Called by updateClientState.
     *
     * @param info session information
     * @param peerInfo information of client's peer device
     * @param streamConfig streamer state
     */
    protected abstract void onSessionStart(@NonNull SessionInfo info, @NonNull PeerInfo peerInfo, @NonNull ServerAccount streamConfig);

    /**
     * Notifies server of the session stop.
     *
     * Called by stopSession.
     *
     * @param info session information
     * @param peerInfo information of client's peer device
     * @param sessionId session ID assigned by cloud API
     */
    protected abstract void onSessionLog(SessionInfo info, PeerInfo peerInfo, String sessionId);

    /**
     * Notifies server that the session is still alive.
     *
     * Called periodically while a session ID is present.
     *
     * @param info session information
     * @param peerInfo information of client's peer device
     * @param sessionId session ID assigned by cloud API
     */
    protected void onSessionRefresh(SessionInfo info, PeerInfo peerInfo, String sessionId) {}

    /**
     * Notifies server of a file transfer.
     *
     * @param addressInfo session information
     * @param peerInfo information of client's peer device
     * @param sessionId session ID assigned by cloud API
     * @param fileTransferLog file transfer log for storing information
     */
    protected abstract void onFileTransfer(SessionInfo addressInfo, PeerInfo peerInfo, String sessionId, @NonNull SessionFileTransferLog fileTransferLog);

    /**
     * Send stream refresh
     *
     * @see CloudServiceBase#requestStatusReport()
     */
    public abstract void onRefreshStream();
    /**
     * Stop stream refresh
     *
     * @see CloudServiceBase#stopWorker(boolean)
     */
    public abstract void onStopStream();

    /**
     * Make request for relay session information
     *
     * @param updateCredentials always false when called from the worker thread
     *
     * @see CloudServiceBase#scheduleRelayGet(long)
     */
    protected abstract void onRelayRequest(boolean updateCredentials);
    public abstract void onStopRelay();         // run when EXIT_STOP_RELAY is handled

    /**
     * Request SRS init
     *
     * @param forceClose always false when called from the worker thread
     * @param host srs host address
     * @param port srs host port
     * @see CloudServiceBase#scheduleSrsInit(long)
     */
    protected abstract void onSrsInitRequest(boolean forceClose, String host, int port);

    protected void onRelayInfoChanged(ConnectionParams relayInfo) {}
    protected void onTokenRevoked(String token) {}
    protected void onTokenCleanup() {}

    /**
     * Indicate whether cloud service has relay support.
     *
     * @return true - support for relaying is available.
     *          otherwise false.
     */
    public boolean isRelaySupported() { return true; }

    // Backoff utilities
    /////////////////////////////////////////////////////
    protected static int backoffDefault() { return computeBackoff(0, DEFAULT_INTERVAL_SEC, MIN_DELAY_SEC, RETRY_MIN_SEC, RETRY_MAX_SEC); }
    /**
     * SESSION_INTERVAL_SEC and DEFAULT_INTERVAL_SEC are both 600, so this and backoffDefault
     * currently give the same 540 to 660 range.
     */
    protected static int backoffDefaultAlt() { return computeBackoff(0, SESSION_INTERVAL_SEC, MIN_DELAY_SEC, RETRY_MIN_SEC, RETRY_MAX_SEC); }
    /**
     * Picks a whole number of seconds from 60 to 600 inclusive.
     */
    protected static int randomRetryDelay() { return randomInRange(RETRY_MIN_SEC, DEFAULT_INTERVAL_SEC); }
    protected static int randomRetryDelayAlt() { return randomInRange(RETRY_MIN_SEC, SESSION_INTERVAL_SEC); }

    /**
     * Returns seconds. The attempt count c is clamped to 10, so the multiplier is at most 1024
     * before the cap. Example: c=2, m=60, mlow=0, mhigh=60, max=3600 gives rand in 0..60, cmax
     * 240, delta 240, and a result of 240 plus or minus rand, so 180..300. With c=10 and m=600,
     * cmax is 614400, which is capped to 3600. A coin flip on Math.random picks whether rand is
     * added or subtracted.
     */
    public static int computeBackoff(int c, int m, int mlow, int mhigh, int max) {
        final int rand = randomInRange(mlow, mhigh);

        if (c > 10) c = 10;

        // Positive m: exponential delay capped at max, shifted up or down by the random value.
        if (m > 0) {
            final int multiplier = (1 << c);
            final int cmax = m * multiplier;
            final int delta = (cmax > max) ? max : cmax;

            final double r = Math.random();
            return (r > 0.5 ? delta + rand : delta - rand);
        }
        // Zero m: only the random value
        else if (m == 0) return rand;
        // Negative m: no delay
        else return 0;
    }

    /**
     * Both bounds are inclusive: randomInRange(1, 10) calls nextInt(10), which returns 0..9, then
     * adds 1. When max is less than min the bound is not positive and nextInt throws
     * IllegalArgumentException.
     */
    protected static int randomInRange(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    /////////////////////////////////////////////////////

    protected CloudServiceBase(Looper looper, SessionListener listener, Logger logger) {
        // The handler runs on the supplied looper, so heartbeats, posted listener calls and the
        // session-log task all run on that looper's thread.
        handler = new Handler(looper, this);
        this.listener = listener;
        this.logger = logger;
    }

    /**
     * Sends the stop log only when the cloud has already assigned a session ID through
     * scheduleSessionId; otherwise the stop goes unreported.
     */
    private void dispatchSessionStop() {
        logger.trace("");
        if (hasSessionId()) {
            onSessionLog(session, clientState, sessionId);
        } else {
            logger.error("session stop log ignored without a session id");
        }
    }

    /**
     * Resets the refresh period to five minutes for the new session. No session ID exists yet; it
     * arrives later through scheduleSessionId, which starts the periodic refresh.
     */
    public final void startSession(SessionInfo info, ServerAccount cfg) {
        session = info;
        streamConfig = cfg;
        sessionLogIntervalMillis = FIVE_MINUTES_MILLIS;

        triggerHeartbeat();
    }

    /**
     * Depends on startSession having set session and streamConfig, since both are passed straight
     * to onSessionStart.
     */
    public final void updateClientState(PeerInfo peerInfo) {
        logger.trace("");
        clientState = peerInfo;

        onSessionStart(session, clientState, streamConfig);
    }

    /**
     * Cancels the periodic refresh first, then logs while sessionId is still set, and clears the
     * ID last. Once the ID is cleared, any sessionLogTask already running returns early without
     * refreshing.
     */
    public final void stopSession() {
        cancelSessionLogTask();
        dispatchSessionStop();
        triggerHeartbeat();

        session = null;
        sessionId = null;
    }

    /**
     * With the defaults, both branches give five minutes until setIntervals or backoffInterval
     * changes them.
     */
    protected long currentIntervalMillis() {
        return hasSession() ? sessionIntervalMillis : defaultIntervalMillis;
    }

    /**
     * Asks the listener to stop, on the handler's looper.
     */
    protected void requestStop() {
        // started is checked when the runnable runs, not when it is posted, so a stop request
        // queued before stopWorker is dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                listener.onStop();
            }
        });
    }

    private boolean hasSession() {
        return session != null;
    }

    /**
     * Asks the listener whether the given request is allowed.
     *
     * @param requestWakelock request passed to the listener
     * @return the listener's answer
     */
    protected boolean requestRelayNow(int requestWakelock) {
        return listener.isAllowed(requestWakelock);
    }

    /**
     * Notifies the listener to start.
     */
    protected void notifyRelayReady() {
        listener.onStart();
    }

    /**
     * Requests a stream refresh on the worker thread.
     */
    public final void requestStatusReport() {
        logger.trace("");
        if (!started) {
            return;
        }
        if (workerHandler != null) {
            workerHandler.removeMessages(WorkerHandler.EXIT_REFRESH_STREAM);
            workerHandler.sendEmptyMessage(WorkerHandler.EXIT_REFRESH_STREAM);
        }
    }

    public final String sessionTokenValue() { return sessionToken; }

    /**
     * The delay is in milliseconds. Each call posts another copy of the same task, and the first
     * copy to run removes the rest.
     */
    public void scheduleTokenExpiry(int delay) {
        handler.postDelayed(tokenExpiryTask, delay);
    }

    private final Runnable tokenExpiryTask = new Runnable() {
        @Override
        public void run() {
            // Removes every other pending copy of this task, so several scheduleTokenExpiry calls
            // end in one revoke and cleanup.
            handler.removeCallbacks(this);

            if (!started) {
                return;
            }

            // Revokes the current token, if there is one, before calling the cleanup hook.
            if (sessionToken != null)
                onTokenRevoked(sessionToken);
            onTokenCleanup();
        }
    };

    /**
     * Sends the heartbeat message with no delay; onHeartbeatMessage may still defer it under the
     * hysteresis rule.
     */
    public void triggerHeartbeat() {
        if (!started) {
            return;
        }
        handler.obtainMessage(MSG_HEARTBEAT).sendToTarget();
    }

    /**
     * Reschedules at once with the new values. Any heartbeat already queued is dropped when the
     * next one is handled, because onHeartbeatMessage removes all pending copies.
     */
    public final void setIntervals(long defaultMillis, long sessionMillis) {
        logger.debug("defaultIntervalMillis:{} sessionIntervalMillis:{}", defaultMillis, sessionMillis);
        defaultIntervalMillis = defaultMillis;
        sessionIntervalMillis = sessionMillis;
        scheduleHeartbeat();
    }

    public final void setMaxInterval(long max) {
        maxIntervalMillis = max;
    }

    /**
     * Only stores the values. The supplier is called on the worker thread for EXIT_OPEN_NETWORK,
     * so it must be set before any network check runs.
     */
    public final void setSrsConfig(String host, int port, Supplier<List<AddressInfo>> get) {
        srsHost = host;
        srsPort = port;
        networkInfoSupplier = get;
    }

    /**
     * Stores the value through withPort without notifying the listener, unlike
     * reconfigRelayHeartbeat.
     */
    public final void updateRelayHeartbeat(int interval) {
        relayInfo = relayInfo.withPort(interval);
    }

    /**
     * Handler of the worker thread.
     */
    private class WorkerHandler extends Handler {
        public static final int EXIT_OPEN_RELAY         = 1;                 // run srs/init
        public static final int EXIT_CLOSE              = 2;                 // send heartbeat
        public static final int EXIT_OPEN_STREAM        = 3;                 // run relay/get
        public static final int EXIT_OPEN_NETWORK       = 4;                 // run ifcfg
        public static final int EXIT_REFRESH_STREAM     = 5;                 // refresh stream
        public static final int EXIT_STOP_STREAM        = 6;                 // stop stream
        public static final int EXIT_STOP_RELAY         = 7;                 // stop relay

        public static final int EXIT_START_SRS_MONITOR  = 10;
        public static final int EXIT_STOP_SRS_MONITOR   = 11;
        public static final int EXIT_PAUSE              = 12;
        public static final int EXIT_RESUME             = 13;

        public static final int EXIT_API_CALL           = 20;
        public static final int EXIT_PING               = 21;

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // SRS init always runs before the relay fetch: the fetch is queued only after
                // onSrsInitRequest returns, and only if one is pending.
                case WorkerHandler.EXIT_OPEN_RELAY:
                    onSrsInitRequest(false, srsHost, srsPort);
                    if(relayPending) sendEmptyMessage(WorkerHandler.EXIT_OPEN_STREAM);
                    break;
                // relayPending is cleared only after a request is actually made. The not-started
                // and in-session cases leave it set, so a later SRS init or unchanged network
                // check queues the fetch again.
                case WorkerHandler.EXIT_OPEN_STREAM:
                    if (!started) {
                        logger.warn("CloudService haven't started yet");
                    }
                    else if(hasSession()){
                        logger.info("Skip get relay info, because already in session");
                    }
                    else {
                        onRelayRequest(false);
                        relayPending = false;
                    }
                    break;
                case WorkerHandler.EXIT_OPEN_NETWORK:
                    // Removing duplicates makes a burst of refresh requests run one network check.
                    removeMessages(EXIT_OPEN_NETWORK);

                    // The supplier's list is sorted in place, so it must be mutable and its
                    // AddressInfo elements comparable. Sorting makes the equality check ignore
                    // interface order.
                    List<AddressInfo> result = networkInfoSupplier.get();
                    Collections.sort(result);

                    if(networkInfo.equals(result)) {
                        logger.info("network info not changed");
                        if(relayPending) sendEmptyMessage(EXIT_OPEN_STREAM);
                        break;
                    }
                    // On a real change, this branch does not queue EXIT_OPEN_STREAM; any relay
                    // fetch that follows is left to onNetworkChanged.
                    networkInfo = result;
                    onNetworkChanged(false, srsHost, srsPort, networkInfo);
                    break;
                case EXIT_CLOSE:
                    sendHeartbeat();
                    break;
                case EXIT_REFRESH_STREAM:
                    onRefreshStream();
                    break;
                case EXIT_STOP_STREAM:
                    onStopStream();
                    break;
                case EXIT_STOP_RELAY:
                    onStopRelay();
                    break;
                default:
                     break;
            }
        }

    }

    /**
     * Starts the worker thread, triggers a heartbeat and schedules a relay request.
     */
    public final void startWorker() {
        // HandlerThread.getLooper blocks until the new thread has prepared its looper. The worker
        // handler therefore exists before started becomes true, so scheduling calls that pass the
        // started check find it set.
        logger.trace("");
        HandlerThread thread = new HandlerThread("CloudService");
        thread.start();

        workerLooper = thread.getLooper();
        workerHandler = new WorkerHandler(workerLooper);

        started = true;
        triggerHeartbeat();
        // initSrs schedules an immediate relay fetch on the worker.
        initSrs();
    }

    /**
     * Stops the worker thread and waits for it to finish.
     *
     * @param shutdown true to also stop the relay
     */
    public final void stopWorker(boolean shutdown) {
        // Clears started first so posted runnables and scheduling calls bail out. The stream and
        // relay stop hooks are called directly on the caller's thread, not through the worker
        // queue, and queued worker messages are then dropped.
        logger.trace("+");

        started = false;

        cancelHeartbeat();
        cancelTokenExpiry();
        onStopStream();
        if (shutdown) {
            onStopRelay();
        }

        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
        }

        if(sessionToken != null)
            onTokenRevoked(sessionToken);

        // Drops every pending main-handler message and runnable, including the session-log task
        // and any queued listener notifications.
        handler.removeCallbacksAndMessages(null);

        if (workerLooper != null) {
            // Quitting stops the loop, and the interrupt breaks a blocking call inside a hook. The
            // join loop retries whenever the calling thread itself is interrupted, so the method
            // returns only after the worker thread has ended.
            Thread joinThread = workerLooper.getThread();
            workerLooper.quit();
            joinThread.interrupt();
            logger.trace("join...");
            while(true) {
                try {
                    joinThread.join();
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        logger.trace("-");
    }

    // heartbeat scheduling
    //////////////////////////////////////////////////////

    private void scheduleHeartbeat() {
        if (!started) return;
        // Adds a delayed heartbeat without removing one already queued; duplicates collapse when
        // onHeartbeatMessage removes every pending copy.
        sendHeartbeatDelayed(currentIntervalMillis());
    }

    private void sendHeartbeatDelayed(long delayMillis) {
        logger.debug("Schedule heartbeat delayMillis:{}", delayMillis);
        handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, delayMillis);
    }

    /**
     * Nothing here queues the next heartbeat, so another one is sent only after triggerHeartbeat,
     * setIntervals or backoffInterval.
     */
    private void onHeartbeatMessage() {
        handler.removeMessages(MSG_HEARTBEAT);

        if (!started) {
            return;
        }

        // hysteresis part
        final long now = SystemClock.elapsedRealtime();
        // A heartbeat is deferred when the last one was sent less than a quarter-interval ago.
        // Example: a 300000 ms interval gives 75000 ms; with the last send at 1000000 and now at
        // 1030000, the heartbeat is re-sent after 45000 ms.
        final long interval = currentIntervalMillis() / 4;
        if (now < lastHeartbeatMillis + interval) {
            final long remaining = lastHeartbeatMillis + interval - now;
            logger.info("heartbeat deferred by {}ms", remaining);
            sendHeartbeatDelayed(remaining);
            return;
        }
        lastHeartbeatMillis = SystemClock.elapsedRealtime();
        sendHeartbeat();
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_HEARTBEAT:
                onHeartbeatMessage();
                break;
            default:
                break;
        }
        return true;
    }


    /////////////////////////////////////////////////////////////

    protected void backoffInterval() {
        // Doubles the default interval up to the maximum. Resetting the last heartbeat
        // time disables hysteresis for the next heartbeat.
        defaultIntervalMillis = Math.min(maxIntervalMillis, defaultIntervalMillis * 2L);
        lastHeartbeatMillis = 0;
        // Example: five minutes doubles to 10, 20 and 40, then is capped at 60 under the default
        // maximum. While a session exists, scheduleHeartbeat uses sessionIntervalMillis, so the
        // doubled value delays heartbeats only outside a session.
        scheduleHeartbeat();
    }

    private void cancelHeartbeat() {
        handler.removeMessages(MSG_HEARTBEAT);
    }



    private void cancelTokenExpiry() {
        handler.removeCallbacks(tokenExpiryTask);
    }

    // srs and relay scheduling
    //////////////////////////////////////

    private boolean relayPending = false;

    /**
     * Schedules only an immediate relay fetch; the SRS init itself comes from scheduleSrsInit.
     */
    public final void initSrs() {
        if (!started) {
            logger.warn("CloudService haven't started yet, skip init srs API call");
            return;
        }
        scheduleRelayGet(0);
    }

    /**
     * When not started, the new address is discarded entirely, whereas setSrsConfig stores it
     * regardless.
     */
    public final void setSrsAddress(String host, int port) {
        if (!started) {
            logger.warn("CloudService haven't started yet, skip init srs API call");
            return;
        }
        srsHost = host;
        srsPort = port;
        scheduleSrsInit(0);
    }

    /**
     * Cancels pending relay, SRS and network messages so this init supersedes them; a pending
     * relay fetch then follows from the EXIT_OPEN_RELAY case.
     */
    protected void scheduleSrsInit(long delayMillis) {
        if (!started) {
            logger.warn("CloudService haven't started yet, skip init srs API call");
            return;
        }
        logger.trace("delayMillis:{}", delayMillis);
        if (workerHandler != null) {
            workerHandler.removeMessages(WorkerHandler.EXIT_OPEN_STREAM);
            workerHandler.removeMessages(WorkerHandler.EXIT_OPEN_RELAY);
            workerHandler.removeMessages(WorkerHandler.EXIT_OPEN_NETWORK);
            workerHandler.sendEmptyMessageDelayed(WorkerHandler.EXIT_OPEN_RELAY, delayMillis);
        }
    }

    /**
     * relayPending is set before the started check, so a request made while stopped is still
     * honoured after a later SRS init or unchanged network check.
     */
    public void scheduleRelayGet(long delayMillis) {
        relayPending = true;

        if (!started) {
            logger.warn("CloudService haven't started yet, skip get relay srs API call");
            return;
        }
        logger.debug("Schedule get relay delayMillis:{}", delayMillis);
        if (workerHandler != null) {
            workerHandler.removeMessages(WorkerHandler.EXIT_OPEN_STREAM);
            workerHandler.sendEmptyMessageDelayed(WorkerHandler.EXIT_OPEN_STREAM, delayMillis);
        }
    }

    /**
     * Also cancels a queued relay fetch; if the network turns out unchanged and a fetch is still
     * pending, the worker queues it again.
     */
    protected void scheduleIfcfgUpdate(long delayMillis) {
        if (!started) {
            logger.warn("CloudService haven't started yet, skip ifconfig API call");
            return;
        }
        logger.debug("Schedule update ifcfg delayMillis:{}", delayMillis);
        if (workerHandler != null) {
            workerHandler.removeMessages(WorkerHandler.EXIT_OPEN_NETWORK);
            workerHandler.removeMessages(WorkerHandler.EXIT_OPEN_STREAM);
            workerHandler.sendEmptyMessageDelayed(WorkerHandler.EXIT_OPEN_NETWORK, delayMillis);
        }
    }

    /**
     * Queues EXIT_STOP_RELAY, which calls onStopRelay on the worker thread; duplicates collapse to
     * one message.
     */
    public final void requestRelayStatus() {
        logger.trace("");
        if (!started) {
            return;
        }
        if (workerHandler != null) {
            workerHandler.removeMessages(WorkerHandler.EXIT_STOP_RELAY);
            workerHandler.sendEmptyMessage(WorkerHandler.EXIT_STOP_RELAY);
        }
    }

    /**
     * The network check runs after a random delay, while the heartbeat is requested at once.
     */
    public final void refreshIfcfg() {
        scheduleIfcfgUpdateRandom();
        triggerHeartbeat();
    }

    private void scheduleIfcfgUpdateRandom() {
        if (!started) {
            logger.warn("CloudService haven't started yet, skip ifconfig API call");
            return;
        }
        // Converts 1..10 seconds to milliseconds: a draw of 4 gives a 4000 ms delay.
        scheduleIfcfgUpdate(1000 * randomInRange(1, 10));
    }

    public final void noopFinal() { }

    /////////////////////////////////////////////////////////////

    private final Runnable sessionLogTask = new Runnable() {
        @Override
        public void run() {
            // Removes any extra queued copies, so overlapping schedules run one refresh per
            // period.
            handler.removeCallbacks(sessionLogTask);

            if (!hasSessionId()) {
                return;
            }

            onSessionRefresh(session, clientState, sessionId);
            scheduleSessionLog();
        }
    };

    /**
     * Reset to five minutes by startSession and changed through scheduleSessionLogInterval.
     */
    private long sessionLogIntervalMillis = FIVE_MINUTES_MILLIS;
    /**
     * Posts without removing an earlier copy; the extra copy is dropped when the task next runs.
     */
    private void scheduleSessionLog() {
        logger.trace("");
        if (!hasSessionId())
            return;

        handler.postDelayed(sessionLogTask, sessionLogIntervalMillis);
    }

    private void cancelSessionLogTask() {
        handler.removeCallbacks(sessionLogTask);
    }


    /////////////////////////////////////////////////////

    private boolean hasSessionId() { return sessionId != null; }

    /**
     * Dropped with an error log until the cloud has assigned a session ID.
     */
    public final void logFileTransfer(SessionFileTransferLog log) {
        logger.trace("");
        if (!hasSessionId()){
            logger.error("file transfer log ignored without a session id");
            return;
        }
        onFileTransfer(session, clientState, sessionId, log);
    }

    //////////////////////////////////////////////////////
    // state change notifications

    /**
     * Listener notifications are posted to the handler's looper.
     */
    protected final void notifyTokenChanged(final String token) {
        // Like the other notify methods, this runs on the handler's looper and is skipped when the
        // service has stopped by then.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                listener.onMessage(token);
            }
        });
    }

    protected final void notifyReady() {
        // Unlike its neighbours, this one has no started check, so onReset is delivered even after
        // stopWorker.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReset();
            }
        });
    }

    protected final void notifyStarted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                listener.onRefresh();
            }
        });
    }

    protected final void notifyStopped() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                listener.onDisconnected();
            }
        });
    }

    protected final void notifyDeviceState(final boolean state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                listener.onEnabledChanged(state);
            }
        });
    }

    /////////////////////////////////////////////////////////////

    private void onNetworkRefresh() {
        // Checks started when the posted runnable runs, then calls onRefreshStream on the main
        // looper rather than the worker.
        if(!started) return;
        onRefreshStream();
    }

    /**
     * Ignored outside a session. Stores the ID as a decimal string, passes it to
     * listener.onTimeout, and starts the periodic session refresh.
     */
    private void onSessionIdReceived(long id) {
        if (!hasSession()) return;
        sessionId = String.valueOf(id);
        listener.onTimeout(id);
        scheduleSessionLog();
    }

    /**
     * A non-null next token replaces the current one. A null next token clears the current token
     * only when prevToken matches it. Example: with "A" current, (null, "A") clears it and
     * notifies the listener, while (null, "B") does nothing.
     */
    private void updateSessionToken(String nextToken, String prevToken) {
        if (!started) return;

        if (safeEquals(sessionToken, nextToken)) {
            logger.warn("received the same session token");
            return;
        }

        if (nextToken != null) {
            sessionToken = nextToken;
            listener.onPeerInfo(prevToken, nextToken);
        } else if (prevToken != null && prevToken.equals(sessionToken)) {
            sessionToken = null;
            listener.onPeerInfo(prevToken, nextToken);
        }
    }

    /**
     * Example: 30 seconds becomes 30000 ms. The new period is applied only when the task is next
     * posted, and scheduleSessionLog also requires a session ID.
     */
    private void applySessionLogInterval(int sec) {
        if (hasSession()) {
            sessionLogIntervalMillis = TimeUnit.SECONDS.toMillis(sec);
            scheduleSessionLog();
        }
    }

    /**
     * Compares the interval with relayInfo.port and returns when they are equal. A changed value
     * is stored even while stopped but is sent to the listener only when started.
     */
    private void reconfigRelayHeartbeat(int intervalSec) {
        if (relayInfo.port == intervalSec) {
            return;
        }
        relayInfo = relayInfo.withPort(intervalSec);
        if (!started) return;
        logger.debug("Reconfig relay heartbeat info {}", relayInfo);
        listener.onSessionInfo(relayInfo);
    }

    /**
     * Always stores the new server; when started, it notifies the listener, schedules the next
     * relay fetch for twelve hours later and then calls the subclass hook.
     */
    private void reconfigRelayServer(InetSocketAddress addr, String user, String pass) {
        relayInfo = relayInfo.withAddress(addr, user, pass);
        if (!started) return;
        logger.debug("Reconfig relay server info {}", relayInfo);
        listener.onSessionInfo(relayInfo);

        scheduleRelayGet(TWELVE_HOURS_MILLIS);
        onRelayInfoChanged(relayInfo);
    }

    /**
     * The two posts run in order on the main looper: relay heartbeat first, then the intervals.
     * retryIntervalSec becomes the default heartbeat interval.
     */
    protected final void scheduleRelayUpdate(final int retryIntervalSec, final int reportIntervalSec, final int sessionIntervalSec) {
        postReconfigHeartbeat(reportIntervalSec);
        handler.post(() -> applyIntervalSeconds(retryIntervalSec, sessionIntervalSec));
    }


    private void postReconfigHeartbeat(final int heartbeatInterval) {
        handler.post(() -> reconfigRelayHeartbeat(heartbeatInterval));
    }

    protected final void postSessionToken(final String prevToken, final String nextToken) {
        // postSessionToken takes prev then next, while updateSessionToken takes next then prev;
        // the lambda swaps them.
        handler.post(() -> updateSessionToken(nextToken, prevToken));
    }

    protected final void postRelayServer(final InetSocketAddress addr, final String user, final String pass) {
        handler.post(() -> reconfigRelayServer(addr, user, pass));
    }

    protected final void scheduleSessionId(final long sessionId) {
        handler.post(() -> onSessionIdReceived(sessionId));
    }

    protected final void refreshNetwork() {
        handler.post(this::onNetworkRefresh);
    }

    /**
     * Example: (600, 300) becomes 600000 ms default and 300000 ms session intervals, and a
     * heartbeat is rescheduled.
     */
    private void applyIntervalSeconds(int defaultIntervalSec, int sessionIntervalSec) {
        if (!started) return;
        setIntervals(TimeUnit.SECONDS.toMillis(defaultIntervalSec), TimeUnit.SECONDS.toMillis(sessionIntervalSec));
    }

    protected final void scheduleSessionLogInterval(int sec) {
        handler.post(() -> applySessionLogInterval(sec));
    }

}
