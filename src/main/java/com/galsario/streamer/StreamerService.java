/*
 * Runs the streaming agent as an Android service. A worker HandlerThread serializes server start
 * and stop, settings updates and heartbeat re-registration, while StreamerGlobal, the login
 * binder, the provider manager and the heartbeat worker report back through the callback
 * interfaces implemented here. Intents from the static helpers and other components arrive in
 * onStartCommand and become handler messages, and onBind hands out a different binder per action.
 * A start needs onCreate to have marked the status initialized and needs a busy login; a stop
 * tears down the worker, the login binder and the core. Every status change goes through
 * statusBuilder and updateStatus, which hands each new snapshot to the registered listeners.
 */
package com.galsario.streamer;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.braravik.json.BraravikCommandJson;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.agent.AgentAuth;
import com.galsario.streamer.agent.AgentAuth2;
import com.galsario.streamer.agent.AgentAuthManager;
import com.galsario.streamer.agent.LoginBinder;
import com.galsario.streamer.agent.LoginResultListener;
import com.galsario.streamer.agent.LoginServiceApi;
import com.galsario.streamer.rmm.AuthBinder;
import com.galsario.streamer.rmm.RmmAuthBinder;
import com.galsario.streamer.rmm.RmmProviderImpl;
import com.galsario.streamer.openssl.X509Store;
import com.galsario.streamer.openssl.X509StoreFactory;
import com.galsario.streamer.overlay.KeyHintProvider;
import com.galsario.streamer.overlay.OverlayHost;
import com.galsario.streamer.platform.DeviceProvider;
import com.galsario.streamer.platform.KnoxProvider;
import com.galsario.streamer.platform.NullProvider;
import com.galsario.streamer.platform.PlatformProvider;
import com.galsario.streamer.platform.PlatformType;
import com.galsario.streamer.platform.ProviderManager;
import com.galsario.streamer.platform.ZebraPlatform;
import com.galsario.streamer.service.ActionReceiver;
import com.galsario.streamer.service.ChatHistoryBinder;
import com.galsario.streamer.service.CloudServiceBase;
import com.galsario.streamer.service.ComponentProvider;
import com.galsario.streamer.service.ConnectionParams;
import com.galsario.streamer.service.BraravikHeartbeatHandler;
import com.galsario.streamer.service.LegacyHeartbeatHandler;
import com.galsario.streamer.service.NetworkCallback;
import com.galsario.streamer.service.PeerInfo;
import com.galsario.streamer.service.ProjectionCloudService;
import com.galsario.streamer.service.ScreenWakeHelper;
import com.galsario.streamer.service.ServiceController;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.service.ServiceTokenHeartbeatHandler;
import com.galsario.streamer.service.SessionFileTransferLog;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.SessionListener;
import com.galsario.streamer.service.SettingsAccess;
import com.galsario.streamer.utils.AuthHashes;
import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.streamer.utils.Digests;
import com.galsario.streamer.utils.EmdkSerialPermissionHelper;
import com.galsario.streamer.utils.NetworkUtils;
import com.galsario.streamer.vdevice.PointSelector;
import com.galsario.streamer.vdevice.VirtualDeviceInfo;
import com.galsario.streamer.encoder.AvcCodecFactory;
import com.galsario.streamer.encoder.DisplaySizeWatcher;
import com.galsario.streamer.encoder.EncodeSizeCalculator;
import com.galsario.streamer.encoder.GoogleH264CodecFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the callbacks of the core, the provider manager, the heartbeat workers and the login
 * binder itself, so each of them reports straight into this service, which onCreate and
 * SessionManagerFactory pass to them as this.
 */
public class StreamerService extends Service
        implements StreamerGlobal.StreamerCallback, ProviderManager.ProviderListener, SessionListener, LoginResultListener {
    /**
     * Server lifecycle states carried in the status snapshot; startServer, quitApp and
     * onStartCommand move between them, and updateStatus tells the notifier only when the state
     * differs from the previous snapshot.
     */
    public enum ServerStatus {
        STATUS_SERVER_UNINITED,
        STATUS_SERVER_INITED,
        STATUS_SERVER_STARTING,
        STATUS_SERVER_STARTED,
        STATUS_SERVER_STOPPING,
        STATUS_SERVER_STOP,
        STATUS_SERVER_QUIT
    }

    /**
     * Passed on by ordinal; notifyDisplayState acts only for STATUS_SESSION_START, ordinal 1, and
     * ignores the other two.
     */
    public enum SessionStatus {
        STATUS_SESSION_STOP,
        STATUS_SESSION_START,
        STATUS_SESSION_PAUSED
    }

    /**
     * Observers of status and session snapshots. Callbacks run on whichever thread called
     * updateStatus or notifyListenersSession: the main thread during onCreate and the worker
     * thread for handler messages.
     */
    public interface StatusListener {
        int STATE_NONE = 0;
        int STATE_INVALID = -1;

        void onStatusChanged(ServiceInfo2 status);

        void onSessionChanged(SessionInfo sessionInfo);
    }

    /**
     * Only the ordinal is passed on: applyStreamerOptions sends POLICY_STE, ordinal 2, for
     * on-premises accounts and POLICY_STP, ordinal 0, for all others; POLICY_STB is never chosen
     * in this class.
     */
    public enum PolicyType {
        POLICY_STP, POLICY_STB, POLICY_STE
    }

    public static final int EVENT_ONE = 1;
    public static final int EVENT_TWO = 2;
    public static final int EVENT_THREE = 3;
    public static final int EVENT_FOUR = 4;
    public static final int EVENT_FIVE = 5;
    public static final int EVENT_SIX = 6;

    /**
     * What codes handled by ServiceHandler; each value must stay distinct because removeMessages
     * and the switch match on the code alone.
     */
    public static final int MSG_SERVER_INIT = 1;
    public static final int MSG_SERVER_START = 2;
    public static final int MSG_SERVER_STOP = 3;

    public static final int MSG_STOP_SESSION_FROM_UI = 4;

    public static final int MSG_RMM_DEACTIVATE_OTP = 7;

    public static final int MSG_SERIAL_UPDATE = 8;

    public static final int MSG_HEARTBEAT_INIT = 10;

    public static final int MSG_RESOLUTION_UPDATE = 21;

    /**
     * Assigned once in onCreate to the worker thread's looper and its handler; volatile so that
     * threads other than the creating one see the assigned references.
     */
    private volatile Looper looper;
    private volatile Handler handler;

    /**
     * Guarded by its own monitor because listeners can be added or removed from other threads
     * while updateStatus or notifyListenersSession iterates over them.
     */
    private final ArrayList<StatusListener> listeners = new ArrayList<>();

    /**
     * Mutable options that applyStreamerOptions reads in one pass; startServer, the setter task,
     * login and peer callbacks and activateOtp all write fields here before asking for a push.
     */
    private final StreamerOptions streamerOptions = new StreamerOptions();

    /**
     * Combines display size, quality index and preferred size into the encode size that
     * onGetVideoSize2 returns to the core.
     */
    private final EncodeSizeCalculator resolutionManager = new EncodeSizeCalculator();

    /**
     * Holds the stored resolution preference as primary and the size a client asks for as
     * secondary; the point it selects becomes the preferred encode size.
     */
    private final PointSelector preferResolution = new PointSelector();

    private SettingsAccess prefs;
    private SettingsAccess.AccountType streamerType = SettingsAccess.AccountType.DEFAULT;


    /**
     * Actions handled by onStartCommand and onBind; onBind matches the bind actions by literal
     * strings, so renaming a constant here alone does not change what onBind accepts.
     */
    public static final String START_CONFIG_POLLING_ACTION =
            "ACTION_START_CONFIG_POLLING";

    public static final String BIND_LOGIN_SERVICE_ACTION =
            "ACTION_BIND_LOGIN_SERVICE";

    public static final String BIND_CHAT_HISTORY_ACTION =
            "ACTION_BIND_CHAT_HISTORY";

    public static final String RESUME_ACTION =
            "com.galsario.streamer.action.RESUME";

    public static final String PAUSE_ACTION =
            "com.galsario.streamer.action.PAUSE";

    public static final String CLOSE_ACTION =
            "com.galsario.streamer.action.CLOSE";

    public static final String STOP_SESSION_ACTION =
            "com.galsario.streamer.action.STOP_SESSION";

    public static final String START_SERVER_ACTION =
            "com.galsario.streamer.action.START_SERVER";

    public static final String STOP_SERVER_ACTION =
            "com.galsario.streamer.action.STOP_SERVER";

    private static final String ZEBRA_OVERLAY_ACTION =
            "com.galsario.streamer.ACTION_ZEBRA_OVERLAY";

    public static final String PERMISSION_RESPONSE_ACTION =
            "com.galsario.streamer.action.PERMISSION_RESPONSE";

    /**
     * Directory suffixes that startServer stores in relayPort: SOS logins get the second one,
     * remote, CSRS and RMM logins the first.
     */
    public static final String STREAMER_DIR_SUFFIX = ".galsario.streamer";
    public static final String SOS_DIR_SUFFIX = ".galsario.sos";

    public static final String PERMISSION_ACK_EXTRA =
            "com.galsario.streamer.PERMISSION_ACK";

    private static final String MEDIA_PROJECTION_ACTION =
            "com.galsario.streamer.ACTION_MEDIA_PROJECTION";

    private static final String RESULT_CODE_EXTRA =
            "com.galsario.streamer.RESULT_CODE";

    private static final String RESULT_DATA_EXTRA =
            "com.galsario.streamer.RESULT_DATA";

    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    private CloudServiceBase cloudSession;

    private ServiceController serviceCallbacks;
    private ChatHistoryBinder chatHistoryBinder;
    private LoginServiceApi loginService;
    private ScreenWakeHelper statusSender;

    /**
     * Last serial seen; updateSerialNumber acts only when DeviceInfo reports a different non-empty
     * value.
     */
    private String serialNumber;

    private AgentAuth2 loginSession;

    private StreamerGlobal streamerGlobal;
    /**
     * Replaced on every onSessionInfo; its username seeds the relay key and the hello hashes, so
     * hashes built before the first update use whatever a default ConnectionParams holds.
     */
    private ConnectionParams relayInfo = new ConnectionParams();
    private DisplaySizeWatcher orientationListener;
    private ProviderManager sessionManager;
    /**
     * Set when a start arrives before initialization is marked; MSG_SERVER_INIT re-posts
     * MSG_SERVER_START when it is set, and startServer clears it once initialization is seen.
     */
    private boolean pendingStart;

    /**
     * Every change to the builder is followed by updateStatus; currentStatus is the last snapshot
     * built and serves both as the previous state for the change check and for the isStarted and
     * isStopped checks elsewhere.
     */
    private final ServiceInfo2.ServiceInfoBuilder statusBuilder =
            new ServiceInfo2.ServiceInfoBuilder();

    private ServiceInfo2 currentStatus = statusBuilder.build();

    /**
     * Receivers supplied by the app; onCreate adds the action of each enabled one to the broadcast
     * filter, and networkStateReceiver forwards matching broadcasts to them.
     */
    private List<ActionReceiver> receivers;

    /**
     * Set only when relay is enabled and a profile or credential store exists; otherwise
     * handleMediaProjectionResult logs and drops results.
     */
    private ProjectionCloudService mediaProjectionHolder;

    /**
     * Latest display size and a portrait or landscape flag from onScreenSizeChanged, used when the
     * display is configured for a client.
     */
    int screenWidth;
    int screenHeight;
    int orientation = 0;

    /**
     * Sends a screen-capture permission result to the service through onStartCommand, which passes
     * it to the projection provider.
     */
    public static void startMediaProjection(Context ctx, int resultCode, Intent data) {
        Intent intent = new Intent(ctx, StreamerService.class);
        intent.setAction(MEDIA_PROJECTION_ACTION);
        intent.putExtra(RESULT_CODE_EXTRA, resultCode);
        intent.putExtra(RESULT_DATA_EXTRA, data);
        ctx.startService(intent);
    }

    /**
     * Sends the user's answer to onStartCommand; handlePermissionAck reads it back with 9 as the
     * default when the extra is missing.
     */
    public static void sendPermissionResponse(Context ctx, int permissionAck) {
        Intent intent = new Intent(ctx, StreamerService.class);
        intent.setAction(PERMISSION_RESPONSE_ACTION);
        intent.putExtra(PERMISSION_ACK_EXTRA, permissionAck);
        ctx.startService(intent);
    }

    public static void startZebraOverlay(Context ctx) {
        Intent intent = new Intent(ctx, StreamerService.class);
        intent.setAction(ZEBRA_OVERLAY_ACTION);
        ctx.startService(intent);
    }

    /**
     * Hands the acknowledgement to the core on the worker thread, so it is ordered after any start
     * or stop already queued there.
     */
    private void handlePermissionAck(Intent intent) {
        final int ack = intent.getIntExtra(PERMISSION_ACK_EXTRA, 9);
        logger.debug("");
        handler.post(new Runnable() {
            @Override
            public void run() {
                streamerGlobal.setRequestPermission(ack);
            }
        });
    }

    /**
     * Removing the queued task first collapses repeated calls into one run with the latest values;
     * the name and flag live on the shared setterTask, so the last caller wins.
     */
    private void scheduleDisplayName(String displayName, boolean permission) {
        handler.removeCallbacks(setterTask);
        setterTask.setPendingDeviceName(displayName);
        setterTask.setForceAuthFlag(permission);
        handler.post(setterTask);
    }

    /**
     * Recomputes every credential hash from the options, the relay username and the signed-in
     * account, then pushes them with the connection settings to the core in one
     * configureSessionManager call. It returns without pushing anything when there is no login
     * session or hasLoginSession fails, so calls made before a login or after logout have no
     * effect.
     */
    private void applyStreamerOptions(StreamerOptions options) {
        logger.trace("streamerOptions:{}", options.toDebugString(true));

        String relaySrsKey = null;
        // Sharing and one-time-password access are each on when their secret is non-empty; either
        // one needs the relay key.
        final boolean rmm = !TextUtils.isEmpty(options.rmmPassword);
        final boolean sharing = !TextUtils.isEmpty(options.sharingToken);

        if (sharing || rmm) {
            if (!TextUtils.isEmpty(relayInfo.username)) {
                try {
                    // The relay key is the hex SHA-1 of the relay username; it stays null when the
                    // username is empty or hashing throws, and the hashes below then receive null.
                    relaySrsKey = Digests.sha1Hex(relayInfo.username.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                logger.warn("get relay srs key for sharing credential doesn't ready");
            }
        }


        byte[] extra = null;
        byte[] sharedExtra = null;
        byte[] rmmExtra = null;

        final AgentAuth2 agentAuth = this.loginSession;
        if (agentAuth == null)
            return;

        final ServerAccount account = agentAuth.getLoginType();

        if (!hasLoginSession(account)) {
            logger.info("no login session, expecting quit");
            return;
        }

        // Cloud accounts get one extra hash for plain access and one more per active secret, the
        // sharing token or the one-time password, both built with the shared flag true;
        // on-premises accounts leave all three null.
        if (!account.isOnPremises()) {
            extra = AuthHashes.ExtraHashes.getExtraHash(
                    account,
                    options.userSecurityCode, options.forceAuth, false, relaySrsKey, null);

            if (sharing)
                sharedExtra = AuthHashes.ExtraHashes.getExtraHash(
                        account,
                        options.userSecurityCode, options.forceAuth, true, relaySrsKey, options.sharingToken);
            if (rmm)
                rmmExtra = AuthHashes.ExtraHashes.getExtraHash(
                        account,
                        options.userSecurityCode, options.forceAuth, true, relaySrsKey, options.rmmPassword);
        }

        final boolean onPremises = account.isOnPremises();
        // On premises the probe hash uses the MASK_SC_SRS type, otherwise MASK_SPID; both are
        // built from scUuid and srsUuid.
        final byte[] probeHash = AuthHashes.ProbeHashes.getProbeHash(
                onPremises
                        ? AuthHashes.ProbeHashes.ProbeType.PROBE_TYPE_MASK_SC_SRS
                        : AuthHashes.ProbeHashes.ProbeType.PROBE_TYPE_MASK_SPID,
                account, options.scUuid, options.srsUuid);

        byte[] helloSpidHash = null;
        byte[] helloSrsHash = null;

        // Hello hashes exist only on premises, one of each type, both derived from the relay
        // username; cloud accounts pass null for both.
        if (onPremises) {
            helloSpidHash = AuthHashes.HelloHashes.getHelloHash(
                    AuthHashes.HelloHashes.HelloType.HELLO_TYPE_MASK_SPID, account, relayInfo.username);

            helloSrsHash = AuthHashes.HelloHashes.getHelloHash(
                    AuthHashes.HelloHashes.HelloType.HELLO_TYPE_MASK_SRS, account, relayInfo.username);
        }

        final int forceAuth = options.forceAuth;
        // The enum ordinal is what the core receives: 2 on premises and 0 otherwise, matching the
        // probe type chosen above.
        final int policy = onPremises ? PolicyType.POLICY_STE.ordinal() : PolicyType.POLICY_STP.ordinal();

        streamerGlobal.configureSessionManager(
                policy,
                sharing,
                options.displayName,
                options.relayHost,
                options.relayPort,
                prefs.isRestricted(),
                options.scUuid,
                NetworkUtils.hexToBytes(options.srsUuid),
                forceAuth,
                extra,
                sharedExtra,
                rmmExtra,
                probeHash,
                helloSpidHash,
                helloSrsHash);
    }

    /**
     * Posted to the worker; for the start state it reconfigures the core's policy with 1 when
     * enableFileTransfer is set and 0 when it is not, and any other state does nothing.
     */
    private void notifyDisplayState(final int state) {
        logger.debug("");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == SessionStatus.STATUS_SESSION_START.ordinal()) {
                    boolean justViewer = streamerOptions.enableFileTransfer;
                    streamerGlobal.configurePolicy(state, justViewer ? 1 : 0);
                }
            }
        });
    }

    /**
     * Builds a new snapshot and stores it as currentStatus before notifying, so listeners and
     * later checks agree. Every listener gets each snapshot, but the notifier hears only of state
     * changes: STARTING to STARTED reaches it, an error-only update does not.
     */
    private void updateStatus() {
        final ServerStatus prev = currentStatus.state;
        final ServiceInfo2 curr = statusBuilder.build();

        currentStatus = curr;

        synchronized (listeners) {
            for(StatusListener listener : listeners) {
                listener.onStatusChanged(curr);
            }
        }

        if (prev != curr.state) {
            serviceCallbacks.onServerStatus(curr.state);
        }
    }

    /**
     * Reads the session state from the core once and hands the same object to every listener.
     */
    private void notifyListenersSession() {
        final SessionInfo info = streamerGlobal.getState();
        synchronized (listeners) {
            for (StatusListener listener : listeners) {
                listener.onSessionChanged(info);
            }
        }
    }

    /**
     * Starts always go through the handler, so startServer runs on the worker thread after
     * anything already queued.
     */
    private void requestServerStart() {
        logger.trace("");
        handler.obtainMessage(MSG_SERVER_START).sendToTarget();
    }

    /**
     * Any stop already queued is replaced rather than run twice; arg1 and arg2 carry quit and
     * logout as 1 or 0, read back as arg > 0.
     */
    private void requestServerStop(boolean quitApp, boolean logout) {
        logger.trace("");
        handler.removeMessages(MSG_SERVER_STOP);
        handler.obtainMessage(MSG_SERVER_STOP, quitApp ? 1 : 0, logout ? 1 : 0).sendToTarget();
    }

    private void logDeviceInfo() {
        logger.info("ro.product.manufacturer=<{}>", Build.MANUFACTURER);
        logger.info("ro.product.brand=<{}>", Build.BRAND);
        logger.info("ro.product.model=<{}>", Build.MODEL);
        logger.info("ro.product.name=<{}>", Build.PRODUCT);
        logger.info("ro.product.device=<{}>", Build.DEVICE);
        logger.info("ro.product.board=<{}>", Build.BOARD);
        logger.info("ro.build.id=<{}>", Build.ID);
        logger.info("ro.build.display.id=<{}>", Build.DISPLAY);
        logger.info("ro.build.version.release=<{}>", Build.VERSION.RELEASE);
        logger.info("ro.build.version.incremental=<{}>", Build.VERSION.INCREMENTAL);
    }

    /**
     * The close action makes onStartCommand stop with quit set, so the status ends in QUIT rather
     * than STOP.
     */
    static public Intent createCloseIntent(Context ctx) {
        Intent intent = new Intent(ctx, StreamerService.class);
        intent.setAction(CLOSE_ACTION);
        return intent;
    }

    /**
     * Requires the application object to implement ComponentProvider; any other application class
     * makes this cast throw.
     */
    private ComponentProvider getAppComponent() {
        return (ComponentProvider)getApplication();
    }

    /**
     * Check and handle the forceLogOff in commands
     *
     * @param commands the braravik commands to handle
     * @return true if reset for force log out, otherwise false
     */
    private boolean handleForceLogOff(List<BraravikCommandJson> commands) {
        boolean forceLogOff = false;
        if (commands == null) {
            return forceLogOff;
        }
        // The first force-logoff command triggers onReset once and ends the scan; a null list or a
        // list without such a command leaves everything untouched.
        for (BraravikCommandJson cmd : commands) {
            if (cmd.isForceLogOff()) {
                onReset();
                forceLogOff = true;
                break;
            }
        }
        logger.trace("ret:{}", forceLogOff);
        return forceLogOff;
    }

    /**
     * Idle mode exists only from API 23, so older devices return at once. Leaving idle triggers a
     * heartbeat immediately; entering idle only logs.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void onDeviceIdleChanged() {
        if (23 > Build.VERSION.SDK_INT)
            return;

        final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);

        if (pm.isDeviceIdleMode()) {
            logger.info("device idle");
        } else {
            logger.info("device not idle");
            if (cloudSession != null)
                cloudSession.triggerHeartbeat();
        }
    }

    /**
     * A screen-on broadcast also triggers a heartbeat; before the first start cloudSession is null
     * and nothing happens.
     */
    private void onScreenOn() {
        if (cloudSession != null) {
            cloudSession.triggerHeartbeat();
        }
    }

    /**
     * Registered with the worker handler in onCreate, so onReceive runs on the worker thread. It
     * handles screen-on and idle changes itself, then forwards the broadcast to every app receiver
     * whose action matches, including actions the switch already handled.
     */
    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    onScreenOn();
                    break;
                case PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED:
                    onDeviceIdleChanged();
                    break;
                default:
                    break;
            }

            if (receivers != null) {
                for (ActionReceiver receiver : receivers) {
                    if (action.equals(receiver.getAction())) {
                        receiver.onReceive(context, intent);
                    }
                }
            }
        }
    };

    /**
     * Started with the worker handler in onCreate and stopped in onDestroy.
     */
    private final NetworkCallback networkCallback = new NetworkCallback() {
        @Override
        protected void onNetworkChanged(Context context, NetworkInfo info) {
            logger.debug("Network changed");
            // Interfaces are refreshed first; login restarts only when a primary address is found,
            // so a change that leaves no address does not restart it.
            if (cloudSession != null) {
                cloudSession.refreshIfcfg();
            }
            NetworkUtils.AddressInfo ipInfo = NetworkUtils.getPrimaryAddress(getApplicationContext());
            if (null != ipInfo) {
                logger.debug("Connected address:" + ipInfo.address);
                loginService.restartLogin();
            }
        }

        @Override
        protected void onNetworkLost(Context context) {
            // Losing the network sends the worker's final no-op, stops all login work and records
            // the error values -1, 0 and 2 for listeners; the server state itself is not changed
            // here.
            logger.debug("Network lost");
            if (cloudSession != null) {
                cloudSession.noopFinal();
            }
            loginService.stopAll();
            setErrorStatus(-1, 0, 2);
        }
    };

    /**
     * Run for MSG_RESOLUTION_UPDATE, so option changes made by the setters are pushed from the
     * worker thread.
     */
    private void applyStreamerOptionsFromLogin() {
        applyStreamerOptions(streamerOptions);
    }

    /**
     * Runs on the worker thread from MSG_SERVER_START. If already started it returns at once;
     * before initialization it only records pendingStart; without a busy login it leaves the
     * status at STARTING until the next start request, such as the one onAccountChanged queues.
     * Otherwise it builds the heartbeat worker, initializes and configures the core, starts it,
     * marks STARTED, and only then starts the worker and publishes the account.
     */
    private void startServer() {
        logger.trace("+");
        loginService.resetFlags();

        if (currentStatus.isStarted()) {
            logger.trace("- server started");
            return;
        }

        if (!currentStatus.isInitialized()) {
            pendingStart = true; // initialized not complete yet
            return;
        } else {
            pendingStart = false;
        }

        statusBuilder.markStarting();
        updateStatus();

        if (!loginService.isLoginBusy()) {
            logger.trace("- server not login");
            return;
        }

        loginSession = loginService.getAgentAuth();

        final SessionManagerFactory factory = new SessionManagerFactory();
        cloudSession = factory.createSessionManager(loginSession);

        X509Store trust;
        try {
            // If the platform CA store cannot be loaded an empty store is used and startup
            // continues.
            trust = X509StoreFactory.fromAndroidCaStore();
        } catch (Exception e) {
            logger.error("unable to create trust store, relay will not work");
            trust = new X509Store();
        }

        String appVersion;
        try {
            // Falls back to the version string 1.0.0 when the package lookup fails.
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logger.warn("Failed to get version name - {}", e.getMessage());
            appVersion = "1.0.0";
        }

        streamerGlobal.initialize(appVersion, trust);
        // Starting itself keeps the service alive as a started service even after all clients
        // unbind; this intent has no action, so onStartCommand only runs its status check for it.
        startService(new Intent(this, StreamerService.class));

        final BraravikContextWrapper context = loginSession.getBraravikContext();
        final String srsUuid = context.getVersion();
        final String spUuid = context.getCallbackUrl();

        // The context's version becomes srsUuid and its callback URL becomes scUuid; both feed the
        // probe hash in applyStreamerOptions.
        streamerOptions.srsUuid = srsUuid;

        streamerOptions.scUuid = spUuid;

        // The sharing token is taken only when the login response carries a service token;
        // otherwise any earlier token stays in place.
        if (null != loginSession.getResponse().serviceToken) {
            streamerOptions.sharingToken = loginSession.getResponse().serviceToken.getToken();
        }
        applyPreferences();

        // Fixed minimum port 6783 with plain and TLS inet enabled; startCloudWorker and
        // MSG_HEARTBEAT_INIT pass minPort on to the worker.
        streamerOptions.minPort = 6783;
        streamerOptions.enableInet = true;
        streamerOptions.enableInetSsl = true;

        logger.trace("External Storage Path:{}", Environment.getExternalStorageDirectory().getAbsolutePath());

        streamerOptions.relayHost = Environment.getExternalStorageDirectory().getAbsolutePath();

        // SOS logins only set the directory suffix. Remote, CSRS and RMM logins also configure the
        // inet connector and push options now, and any other type leaves relayPort as it was.
        switch (loginSession.getType()) {
            case SOS:
                streamerOptions.relayPort = SOS_DIR_SUFFIX;
                break;
            case REMOTE:
            case CSRS:
            case RMM:
                streamerGlobal.configureInetConnector(streamerOptions);
                streamerOptions.relayPort = STREAMER_DIR_SUFFIX;
                applyStreamerOptions(streamerOptions);
                break;
            default:
                logger.warn("Unknown AgentAuth type:{}", loginSession.getType());
                break;
        }

        // The display watcher starts on the worker handler before the core, so size reports reach
        // onScreenSizeChanged before a client asks for a video size.
        orientationListener.start(handler);
        streamerGlobal.start();

        // STARTED is published before the worker starts, so setter tasks and MSG_HEARTBEAT_INIT
        // messages posted from here on pass their isStarted checks.
        statusBuilder.markStarted();
        updateStatus();

        startCloudWorker();

        updateAccount(loginSession.getLoginType());

        orientationListener.postUpdate(handler);

        logger.trace("-");
    }

    /**
     * Periods from the login response are in seconds and converted to milliseconds, so a heartbeat
     * period of 60 becomes 60000; the relay period is passed unchanged. Called from startServer
     * and from onLoginResult when a new worker takes over from a running one.
     */
    private void startCloudWorker() {
        cloudSession.updateRelayHeartbeat(loginSession.getResponse().relayPeriod);
        cloudSession.setIntervals(
                TimeUnit.SECONDS.toMillis(loginSession.getResponse().heartbeatPeriod),
                TimeUnit.SECONDS.toMillis(loginSession.getResponse().sessionPeriod));
        cloudSession.setSrsConfig(streamerOptions.displayName, streamerOptions.minPort, this::getNetworkList);
        cloudSession.startWorker();
    }

    /**
     * Returns false without further work when already stopped, though file transfer is disabled
     * either way. The worker stops first with the logout flag, then the status goes to STOPPING,
     * the stored session is cleared on logout, the login binder, display watcher and core shut
     * down, and the status ends in QUIT or STOP before the service stops itself and tells the
     * notifier.
     */
    private boolean quitApp(boolean quit, boolean logout) {
        logger.trace("+ quitApp:{}", quit);

        streamerOptions.disableFileTransfer();

        if (currentStatus.isStopped()) {
            logger.trace("- server stopped");
            return false;
        }

        if (cloudSession != null) {
            cloudSession.stopWorker(logout);
        }

        // The status's enabled flag takes the logout value, so it is true only after a logout.
        statusBuilder.setEnabled(logout);
        statusBuilder.markStopping();
        updateStatus();

        if (logout) {
            prefs.clearSession();
        }

        loginService.shutdown(quit, logout);

        orientationListener.stop();
        streamerGlobal.stop();
        streamerGlobal.deinitialize();

        if (quit) {
            statusBuilder.markQuit();
        } else {
            statusBuilder.markStopped();
        }
        updateStatus();

        stopSelf();
        serviceCallbacks.quit(quit, logout);
        logger.trace("-");
        return true;
    }

    /**
     * The core sends the ordinal; onRequestPermission2 maps 0 to AUTH_PERMISSION and 1 to
     * FILE_TRANSFER_PERMISSION, so the declaration order must stay as it is.
     */
    public enum PermissionType {
        AUTH_PERMISSION,
        FILE_TRANSFER_PERMISSION
    }

    /**
     * True when loginService.isLoginBusy() is true or the account holds all of its keys; either
     * one is enough.
     */
    private boolean hasLoginSession(ServerAccount account) {
        logger.trace("hadLogin:{}, AccountItem:{}", loginService.isLoginBusy(), account);
        return loginService.isLoginBusy() || account.hasAllKeys();
    }

    /**
     * Picks the heartbeat worker from the login. Contexts with remote enabled get
     * BraravikHeartbeatHandler for remote, CSRS and RMM logins and the service-token handler for
     * SOS; other contexts get the legacy handler, which also receives prefs. An unknown type with
     * remote enabled returns null. Every worker uses the service looper and reports to this
     * service.
     */
    private class SessionManagerFactory {
        public CloudServiceBase createSessionManager(AgentAuth2 loginSession) {
            CloudServiceBase manager = null;
            BraravikContextWrapper configs = loginSession.getBraravikContext();
            if (configs.isRemoteEnabled()) {
                AgentAuth2.AgentType agentAuthType = loginSession.getType();
                switch (agentAuthType) {
                    case REMOTE:
                    case CSRS:
                    case RMM:
                        manager = new BraravikHeartbeatHandler(
                                configs,
                                loginSession,
                                looper,
                                StreamerService.this,
                                logger);
                        break;
                    case SOS:
                        manager = new ServiceTokenHeartbeatHandler(
                                configs,
                                loginSession,
                                looper,
                                StreamerService.this,
                                logger);
                        break;
                    default:
                        logger.warn("Unknown AgentAuth type:{}", agentAuthType);
                        break;
                    }
            } else {
                manager = new LegacyHeartbeatHandler(
                        configs,
                        loginSession,
                        looper,
                        StreamerService.this,
                        prefs,
                        logger);
            }

            return manager;
        }
    }

    /**
     * Given to the worker as a method reference, so the address list is read again each time the
     * worker calls it.
     */
    private List getNetworkList() {
        return NetworkUtils.getAllAddresses(this);
    }

    /**
     * Copies login and stored settings into the options. The display name starts as the server's
     * device name; if the stored account name differs, setDeviceName is posted and, running after
     * startServer marks STARTED on the same thread, switches to the stored name. The stored host
     * name and permission go to the setter task, and the stored last login time times 60 becomes
     * the idle timeout, so 5 becomes 300.
     */
    private void applyPreferences() {
        logger.trace("");
        String nickname = prefs.getAccountName();
        streamerOptions.displayName = loginSession.getResponse().devName;

        if (!loginSession.getResponse().devName.equals(nickname)) {
            setDeviceName(nickname);
        }

        String hostname = prefs.getHostName();
        boolean permission = prefs.isPermissionGranted();
        streamerOptions.forceAuth = loginSession.getResponse().forceAuth;

        scheduleDisplayName(hostname, permission);
        setTimeout(prefs.getLastLoginTime() * 60L);

        streamerGlobal.setAudioEnabled(prefs.isPasswordSet());
    }

    @Override
    public void onLoginResult(final boolean success, final AgentAuth2 login) {
        logger.trace("result:{}", success);
        // The new login is kept and a new worker is built even when the login failed or carries a
        // force-logoff command.
        loginSession = login;

        final SessionManagerFactory factory = new SessionManagerFactory();
        final CloudServiceBase previous = cloudSession;
        cloudSession = factory.createSessionManager(loginSession);
        // A running server keeps running: the new login's worker takes over from the old one.
        if (previous != null && cloudSession != null && currentStatus.isStarted()) {
            previous.stopWorker(false);
            startCloudWorker();
        }

        // A force-logoff command overrides the result: onReset stops the session and queues a
        // logout stop, and neither result branch runs.
        if (handleForceLogOff(login.getResponse().commands)) {
            return;
        }
        if (success) {
            onAccountChanged(login);
        } else {
            onLoginNoChange(login);
        }
    }

    private void onLoginNoChange(AgentAuth2 login) {
        logger.trace("");
    }

    /**
     * Always queues a start, which returns at once if the server is already started. When the app
     * reports a login, a running server re-pushes options immediately and the status gets the new
     * account. Then the device name from a valid login's policy is applied through onMessage; any
     * exception while reading that chain is swallowed.
     */
    private void onAccountChanged(AgentAuth2 login) {
        logger.trace("");
        requestServerStart();

        if (getAppComponent().isLoggedIn()) {
            logger.trace("Force update account info");

            if (currentStatus.isStarted()) {
                applyStreamerOptionsNow();
            }
            updateAccount(login.getLoginType());
        }

        final String nickname;
        try {
            if (login.isLoginValid()) {
                nickname = login.getResponse().policy.getPolicy().getDevName().getSetting();
                onMessage(nickname);
            }
        } catch (Exception e1) {
            // NOP
        }
    }

    /**
     * Ends the live session, then queues a stop that logs out without quitting, which clears the
     * stored session in quitApp.
     */
    @Override
    public void onReset() {
        stopSessionWithReason(StreamerGlobal.StopReason.BACKEND);
        requestServerStop(false, true);
    }

    private void applyStreamerOptionsNow() {
        applyStreamerOptions(streamerOptions);
    }

    /**
     * Same as onReset but without logout, so the stored session stays.
     */
    @Override
    public void onStop() {
        logger.info("");
        stopSessionWithReason(StreamerGlobal.StopReason.BACKEND);
        requestServerStop(false, false);
    }

    /**
     * Only width and height decide orientation: 1920 by 1080 gives landscape, while 1080 by 1920
     * or a square 1000 by 1000 gives portrait; rotation is only logged.
     */
    private void onScreenSizeChanged(int width, int height, int rotation) {
        logger.trace("width:{} height:{} orientation:{}", width, height, rotation);
        resolutionManager.setDisplaySize(new Point(width, height));
        screenWidth = width;
        screenHeight = height;
        orientation = (width > height) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The result code defaults to 0 when missing; the result is dropped with a warning when
     * onCreate created no projection provider.
     */
    private void handleMediaProjectionResult(Intent intent) {
        logger.trace("");
        final int resultCode = intent.getIntExtra(RESULT_CODE_EXTRA, 0);
        Intent data = intent.getParcelableExtra(RESULT_DATA_EXTRA);

        if (mediaProjectionHolder == null) {
            logger.warn("no projection provider for the result");
            return;
        }
        mediaProjectionHolder.onProjectionResult(resultCode, data);
    }

    private void handleZebraOverlay() {
        sessionManager.requestRefresh();
    }

    private void updateAccount(ServerAccount account) {
        statusBuilder.setAccount(account);
        updateStatus();
    }

    /**
     * Records the three values in the status and publishes them; the state does not change, so
     * only listeners hear of it, not the notifier.
     */
    private void setErrorStatus(int appErrorType, int errorCode, int status) {
        logger.trace("code:{} reason:{} detail:{}", appErrorType, errorCode, status);
        statusBuilder.setErrorInfo(appErrorType, errorCode, status);
        updateStatus();
    }

    /**
     * Both paths reach onStartCommand: closing stops with quit set, the plain stop only stops the
     * server, and neither logs out.
     */
    public static void stopService(Context ctx, boolean closeSrsConnection) {
        final Intent intent = new Intent(ctx, StreamerService.class);
        if (closeSrsConnection) {
            intent.setAction(CLOSE_ACTION);
        } else {
            intent.setAction(STOP_SERVER_ACTION);
        }
        ctx.startService(intent);
    }

    /**
     * Treats the message as a device name; only a name that differs from the stored account name
     * is applied.
     */
    @Override
    public void onMessage(String message) {
        if (!prefs.getAccountName().equals(message)) {
            logger.trace("newDevName:{}", message);
            setDeviceName(message);
        }
    }

    /**
     * Reached from a relay notification whose cmd is update_policy; it asks the worker to refresh
     * only while logged in and a worker exists.
     */
    public void updatePolicy() {
        logger.trace("");
        if (!loginService.isLoginBusy()) {
            logger.warn("not in logged status");
            return;
        }
        if (cloudSession == null) {
            return;
        }
        cloudSession.onRefreshStream();
    }

    public void setEnabled(boolean audioEnable) {
        logger.trace("enable:{}", audioEnable);
        streamerGlobal.setAudioEnabled(audioEnable);
    }
    /**
     *  The function updates streamerType.
     */
    public void setStreamerType(SettingsAccess.AccountType type) {
        logger.trace("type:{}", type);
        streamerType = type;
        // The GOOGLE type selects the matching H.264 codec factory; every other type, DEFAULT
        // included, gets AvcCodecFactory.
        switch(type) {
            case GOOGLE:
                sessionManager.setStreamConfig(new GoogleH264CodecFactory());
                break;
            default:
                sessionManager.setStreamConfig(new AvcCodecFactory());
        }
    }

    /**
     * Acts only on a non-empty serial that differs from the last one. When the device id type is
     * the serial, the device hash changes with it, so the core, the options and the hashes are
     * updated and MSG_SERIAL_UPDATE stops a running server and asks the login binder to boot
     * again; otherwise only re-registration is queued.
     */
    public void updateSerialNumber() {
        final String serial = DeviceInfo.getSerial();
        if (TextUtils.isEmpty(serial)) {
            return;
        }

        if (!serial.equals(serialNumber)) {
            serialNumber = serial;

            if (DeviceInfo.DeviceIdType.SERIAL_NO.equals(DeviceInfo.getIdType())) {
                // update streamer options
                final String deviceHash = DeviceInfo.getDeviceHash(getApplicationContext());
                getAppComponent().getStreamerCore().setDeviceUuid(deviceHash);
                streamerOptions.srsUuid = deviceHash;
                applyStreamerOptions(streamerOptions);

                handler.removeMessages(MSG_SERIAL_UPDATE);
                handler.sendEmptyMessage(MSG_SERIAL_UPDATE);
            } else {
                handler.removeMessages(MSG_HEARTBEAT_INIT);
                handler.sendEmptyMessage(MSG_HEARTBEAT_INIT);
            }
        }
    }

    public String getServiceSerial() {
        return DeviceInfo.getSerial();
    }

    public void setDeviceName(final String deviceName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when it is posted, so a name set during
                // startServer is applied once STARTED has been marked.
                if (!currentStatus.isStarted()) {
                    logger.warn("service haven't started yet, skip the setter");
                    return;
                }

                // Compares null-safely: with no current name any non-empty name counts as new, so
                // null to "" is no change but null to "lab-1" is.
                final boolean nicknameUpdateRequest = streamerOptions.displayName == null
                        ? !TextUtils.isEmpty(deviceName) : !streamerOptions.displayName.equals(deviceName);

                if (nicknameUpdateRequest) {
                    logger.trace("new display_name:{}", deviceName);
                    streamerOptions.displayName = deviceName;
                    // The native core, the status, the auth hashes, the heartbeat and the stored
                    // preference all get the new name, in that order. The app's configuration keeps
                    // it for later sign-ins, the signed-in session's copy for its registrations.
                    getAppComponent().getStreamerCore().setDeviceName(deviceName);
                    loginSession.getBraravikContext().setDeviceName(deviceName);
                    statusBuilder.setSessionId(deviceName);
                    updateStatus();

                    // Update to nickname
                    handler.obtainMessage(MSG_RESOLUTION_UPDATE).sendToTarget();

                    // reinit relay
                    handler.removeMessages(MSG_HEARTBEAT_INIT);
                    handler.sendEmptyMessage(MSG_HEARTBEAT_INIT);

                    // store updated nickname
                    prefs.setNickname(deviceName);
                }
            }
        });
    }


    public void setQuality(int qualityIndex) {
        logger.trace("quality:{}", qualityIndex);
        resolutionManager.setQuality(qualityIndex);
    }

    /**
     * Only the primary preference changes here; it takes effect at the next onGetVideoSize2.
     */
    public void setPreferResolution(Point point) {
        logger.trace("prefer resolution:{}", point);
        preferResolution.setPrimary(point);
    }

    /**
     * Re-registration is queued only when the login binder reports that the RMM server value
     * actually changed.
     */
    public void onSerialChanged(String sn) {
        boolean updated = loginService.setRmmServer(sn);
        if (updated) {
            // reinit relay
            handler.removeMessages(MSG_HEARTBEAT_INIT);
            handler.sendEmptyMessage(MSG_HEARTBEAT_INIT);
        }
    }

    /**
     * Pushes the new password into the hashes at once and cancels any pending expiry. A positive
     * timeout with a non-empty password schedules expiry after that many seconds, so 120 gives
     * 120000 ms, and MSG_RMM_DEACTIVATE_OTP then calls this with null, which drops the rmm hash. A
     * null or empty password or a zero timeout leaves no timer.
     */
    public void activateOtp(@Nullable String password, int timeout) {
        streamerOptions.rmmPassword = password;
        applyStreamerOptions(streamerOptions);
        handler.removeMessages(MSG_RMM_DEACTIVATE_OTP);
        if (timeout > 0 && !TextUtils.isEmpty(password)) {
            handler.sendEmptyMessageDelayed(MSG_RMM_DEACTIVATE_OTP, timeout * 1000);
            logger.info("RMM activate OTP for {}s", timeout);
        }
    }

    /**
     * Changes only the name on the shared setter task, keeping the last force-auth flag; the
     * queued copy is replaced so one run applies both values.
     */
    public void scheduleDeviceName(String deviceName) {
        handler.removeCallbacks(setterTask);
        setterTask.setPendingDeviceName(deviceName);
        handler.post(setterTask);
    }

    /**
     * Changes only the force-auth flag on the shared task and keeps the last pending name.
     */
    public void scheduleForceAuth(boolean forceAuth) {
        handler.removeCallbacks(setterTask);
        setterTask.setForceAuthFlag(forceAuth);
        handler.post(setterTask);
    }

    /**
     * Passes the value to the core unchanged; applyPreferences supplies the stored value times 60.
     */
    public void setTimeout(long timeout) {
        logger.debug("timeout:{}", timeout);
        streamerGlobal.setSessionIdleTimeout(timeout);
    }

    public void addListener(StatusListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(StatusListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * One reusable task shared by the schedule methods. It applies the pending name and flag on
     * the worker thread, pushes options when either derived value changed, and re-registers only
     * when force auth changed.
     */
    private class PendingSettingsUpdate implements Runnable {
        private String pendingDeviceName;
        private boolean pendingForceAuth;

        public void setForceAuthFlag(boolean authFlag) {
            pendingForceAuth = authFlag;
        }

        public void setPendingDeviceName(String deviceName) {
            pendingDeviceName = deviceName;
        }

        @Override
        public void run() {
            if (!currentStatus.isStarted()) {
                logger.warn("service haven't started yet, skip the setter");
                return;
            }

            final ServerAccount account = loginSession.getLoginType();
            int updatedForceAuth;
            // On premises the flag maps to 1 or 0. Otherwise the value is 4 when a name is pending
            // and 0 when it is null or empty, so "1234" gives 4 and "" gives 0.
            if (account.isOnPremises()) {
                updatedForceAuth = pendingForceAuth ? 1 : 0;
            } else {
                // a non-empty security code requires authentication
                updatedForceAuth = 4;
                if (TextUtils.isEmpty(pendingDeviceName)) {
                    updatedForceAuth = 0;
                }
            }
            // Written to the login session on every run, even when the value is unchanged.
            loginSession.setErrorCode(updatedForceAuth);

            boolean permChanged = false;
            if (streamerOptions.forceAuth != updatedForceAuth) {
                streamerOptions.forceAuth = updatedForceAuth;
                permChanged = true;
                logger.info("force_auth changed to {}", updatedForceAuth);
            }

            boolean userNameChanged = false;
            // Cloud accounts keep the pending name as the user security code; a null code changes
            // only to a non-empty name, while a set code changes to any different value, null
            // included.
            if (!account.isOnPremises()) {
                if (streamerOptions.userSecurityCode == null) {
                    if (!TextUtils.isEmpty(pendingDeviceName)) {
                        streamerOptions.userSecurityCode = pendingDeviceName;
                        userNameChanged = true;
                    }
                } else {
                    if (!streamerOptions.userSecurityCode.equals(pendingDeviceName)) {
                        streamerOptions.userSecurityCode = pendingDeviceName;
                        userNameChanged = true;
                    }
                }
            }

            // A name or flag change queues MSG_RESOLUTION_UPDATE, which re-pushes the options and
            // so rebuilds the hashes.
            if (userNameChanged || permChanged) {
                handler.obtainMessage(MSG_RESOLUTION_UPDATE).sendToTarget();
            }

            if (!permChanged) {
                return;
            }

            // re-register to update new permission
            handler.removeMessages(MSG_HEARTBEAT_INIT);
            handler.sendEmptyMessage(MSG_HEARTBEAT_INIT);
        }
    }

    /**
     * Created with the service and queued on the handler by the schedule methods; its fields keep
     * the latest requested values between runs.
     */
    private final PendingSettingsUpdate setterTask = new PendingSettingsUpdate();

    /**
     * Listeners see the new session first, then the notifier; the session lock is held until
     * onSessionStop2 releases it, and the worker reports the start with the current account.
     */
    @Override
    public void onSessionStart2(StreamerGlobal service) {
        final SessionInfo sessionInfo = service.getState();
        notifyListenersSession();
        serviceCallbacks.onSessionStart(sessionInfo);
        statusSender.acquireSessionLock();
        cloudSession.startSession(sessionInfo, loginSession.getLoginType());
    }

    /**
     * The client's requested size becomes the secondary preference, the selector's choice becomes
     * the preferred size, and the calculator derives the target for the current orientation; the
     * core is configured with both the screen and target sizes before the target is returned.
     */
    @Override
    public Point onGetVideoSize2(StreamerGlobal service, int width, int height) {
        logger.trace("client auth request resolution:{}", width, height);
        preferResolution.setSecondary(new Point(width, height));
        final Point primary = preferResolution.getSelected();
        final Point targetPoint = resolutionManager.setPreferSize(primary).getTargetSize(orientation);
        streamerGlobal.configureDisplay(screenWidth, screenHeight, targetPoint.x, targetPoint.y, orientation);
        return targetPoint;
    }

    /**
     * Asks the worker to fetch relay credentials again after 2000 ms; without a worker it only
     * logs.
     */
    @Override
    public void onRelayKeyExpire2(StreamerGlobal service) {
        if (cloudSession == null) {
            logger.error("BUG, no cloud instance");
            return;
        }
        cloudSession.scheduleRelayGet(2000L);
    }

    /**
     * Ends the session with the BACKEND reason while the server keeps running.
     */
    @Override
    public void onDisconnected() {
        stopSessionWithReason(StreamerGlobal.StopReason.BACKEND);
    }

    public ServiceInfo2 getServiceStatus() {
        return currentStatus;
    }

    @Override
    public void onSessionTracking(StreamerGlobal service, @NonNull PeerInfo peerInfo) {
        notifyListenersSession();
        cloudSession.updateClientState(peerInfo);
    }

    /**
     * Undoes onSessionStart2: listeners, worker, notifier, session lock, then the app component's
     * shutdown.
     */
    @Override
    public void onSessionStop2(StreamerGlobal service) {
        notifyListenersSession();
        cloudSession.stopSession();
        serviceCallbacks.onSessionStop();
        statusSender.releaseSessionLock();
        getAppComponent().shutdown();
    }

    @Override
    public void onSessionFileTransfer(SessionFileTransferLog list) {
        cloudSession.logFileTransfer(list);
    }

    @Override
    public void onSessionPause(StreamerGlobal streamerGlobal) {
        serviceCallbacks.onSessionPause();
    }

    @Override
    public void onSessionResume(StreamerGlobal streamerGlobal) {
        serviceCallbacks.onSessionResume();
    }

    /**
     * The new relay parameters are stored before hashing so applyStreamerOptions uses the new
     * username; the relay connector is configured whether or not options were pushed.
     */
    @Override
    public void onSessionInfo(ConnectionParams info) {
        relayInfo = info;
        if (cloudSession.isRelaySupported()) {
            applyStreamerOptions(streamerOptions);
        } else {
            logger.info("relay info changed, but session manager is not ready");
        }

        streamerGlobal.configureRelayConnector(info.address, info.username, info.password, info.port);
    }

    /**
     * Ends the session, expires the one-time password at once through the handler instead of
     * waiting for its timer, and clears the RMM authentication.
     */
    @Override
    public void onRefresh() {
        stopSessionWithReason(StreamerGlobal.StopReason.BACKEND);

        // deactivate OTP now
        handler.removeMessages(MSG_RMM_DEACTIVATE_OTP);
        handler.sendEmptyMessage(MSG_RMM_DEACTIVATE_OTP);

        loginService.clearRmmAuth();
    }

    /**
     * The flag is stored as enableFileTransfer and the core's policy is reconfigured as it is for
     * a started session.
     */
    @Override
    public void onEnabledChanged(boolean justViewer) {
        streamerOptions.enableFileTransfer = justViewer;
        notifyDisplayState(SessionStatus.STATUS_SESSION_START.ordinal());
    }

    /**
     * A provider-reported name that is neither empty nor "unknown" in any case becomes the
     * external serial and may restart the server through updateSerialNumber; the provider list in
     * the status is refreshed in every case.
     */
    @Override
    public void onProvidersChanged(ProviderManager providerManager) {
        logger.trace("");
        final VirtualDeviceInfo deviceInfo = providerManager.getDeviceInfo();
        if (deviceInfo != null) {
            String deviceSerial = deviceInfo.getName();

            logger.debug("Addon report serial:<{}>", deviceSerial);

            if (!TextUtils.isEmpty(deviceSerial) && !"unknown".equalsIgnoreCase(deviceSerial)) {
                DeviceInfo.setExternalSerial(deviceSerial);
                updateSerialNumber();
            }
        }

        statusBuilder.setProviders(providerManager.getProviderInfoArray());
        updateStatus();
    }

    /**
     * Clears all three error fields to zero and publishes the status.
     */
    @Override
    public void onStart() {
        setErrorStatus(0, 0, 0);
    }

    /**
     * The value is handed to the core as the session log id.
     */
    @Override
    public void onTimeout(long timeout) {
        streamerGlobal.setSessionLogId(timeout);
    }

    public void stopSessionWithReason(StreamerGlobal.StopReason reason) {
        logger.trace("reason:{}", reason);
        streamerGlobal.stopSession(reason.ordinal());
    }

    /**
     * The token is shown as the status name and becomes the sharing token, so the next push
     * rebuilds the shared extra hash with it.
     */
    @Override
    public void onPeerInfo(String peerName, String authToken) {
        statusBuilder.setName(authToken);
        updateStatus();
        streamerOptions.sharingToken = authToken;
        applyStreamerOptions(streamerOptions);
    }

    /**
     * Records a status for the event and allows it unless the network is down. The detail is 4 for
     * event 7, 3 for events 8 and 9, and 1 otherwise; with no network it becomes 2 and the event
     * is refused, so event 8 while offline gives detail 2 and false. The event id fills both of
     * the first two status fields.
     */
    @Override
    public boolean isAllowed(int eventId) {
        boolean allow = true;
        int detail = eventId != 7 ? (eventId != 8 && eventId != 9 ? 1 : 3) : 4;

        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            detail = 2;
            allow = false;
        }

        setErrorStatus(eventId, eventId, detail);

        return allow;
    }

    @Override
    public void onRelayReconnect2(StreamerGlobal service) {
        logger.debug("Relay reconnected");
        if (cloudSession == null) {
            logger.error("No cloud instance");
        }
    }

    /**
     * Runs on the worker thread; startServer and quitApp are called only from here, so server
     * starts, stops and option pushes never overlap.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SERVER_INIT:
                    logger.trace("MSG_SERVER_INIT");
                    // Replays a start that arrived before initialization was marked.
                    if (pendingStart) {
                        handler.obtainMessage(MSG_SERVER_START).sendToTarget();
                    }
                    break;

                case MSG_SERVER_START:
                    logger.trace("MSG_SERVER_START");
                    // Other queued starts are removed because this run covers them.
                    handler.removeMessages(MSG_SERVER_START);
                    startServer();
                    break;

                case MSG_SERVER_STOP:
                    logger.trace("MSG_SERVER_STOP quitApp:{}", msg.arg1 > 0);
                    quitApp(msg.arg1 > 0, msg.arg2 > 0);
                    break;

                case MSG_RMM_DEACTIVATE_OTP:
                    logger.info("RMM de-activate OTP");
                    activateOtp(null, 0);
                    break;

                // A running server is stopped without quitting or logging out before the login
                // binder is asked to boot again.
                case MSG_SERIAL_UPDATE:
                    if (!currentStatus.isStopped()) {
                        quitApp(/* quit */false, /* logout */false);
                    }

                    loginService.requestDeviceBoot();
                    break;

                case MSG_HEARTBEAT_INIT:
                    logger.trace("MSG_HEARTBEAT_INIT");

                    // Skipped unless started; it resends the display name and minimum port to the
                    // worker.
                    if (!currentStatus.isStarted()) {
                        return;
                    }

                    cloudSession.setSrsAddress(streamerOptions.displayName, streamerOptions.minPort);
                    break;

                case MSG_STOP_SESSION_FROM_UI:
                    logger.trace("MSG_STOP_SESSION_FROM_UI");
                    handler.removeMessages(MSG_STOP_SESSION_FROM_UI);
                    stopSessionWithReason(StreamerGlobal.StopReason.UI);
                    break;

                case MSG_RESOLUTION_UPDATE:
                    applyStreamerOptionsFromLogin();
                    break;

                default:
                    logger.warn("Unknown message:"+msg);
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * A null or unmatched action returns the core itself as the binder. The three RMM and API
     * actions get a new binder on every bind, while the login and chat-history actions return the
     * shared instances made in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return streamerGlobal;
        }
        switch (action) {
            case "com.galsario.streamer.rmm.BIND2":
                return new RmmProviderImpl(getApplicationContext(), this, getAppComponent());
            case "com.galsario.streamer.api.BIND":
                return new RmmAuthBinder(getApplicationContext(), this, getAppComponent());
            case "com.galsario.streamer.rmm.BIND":
                return new AuthBinder(getApplicationContext(), this);
            case "ACTION_BIND_LOGIN_SERVICE":
                return (LoginBinder) loginService;
            case "ACTION_BIND_CHAT_HISTORY":
                return chatHistoryBinder;
            default:
                return streamerGlobal;
        }
    }

    /* inherit from LifeCycle Service */
    @Override
    public void onCreate() {
        // Builds everything on the main thread in dependency order: settings, worker thread and
        // handler, core, login binder, network and broadcast hooks, notifier, display watcher and
        // providers. It then marks INITED and queues MSG_SERVER_INIT, which replays any start that
        // arrived early.
        logger.trace("");
        prefs = getAppComponent().createSettings(null);

        // On API 26 and later with no stored device id, a helper asks for serial access; once
        // granted, a non-empty OEM serial is stored, overrides the device serial and goes through
        // updateSerialNumber. Setup failures are logged and startup continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (TextUtils.isEmpty(prefs.getDeviceUuid())) {
                try {
                    // Request EMDK serial permissions
                    EmdkSerialPermissionHelper emdkSerialPermissionHelper = new EmdkSerialPermissionHelper(getApplicationContext());
                    emdkSerialPermissionHelper.setCallback(new EmdkSerialPermissionHelper.PermissionCallback() {
                        public void onPermissionGranted() {
                            final String oemSerial = DeviceInfo.getOemSerial(getApplicationContext());
                            if (!TextUtils.isEmpty(oemSerial)) {
                                prefs.setServerAddress(oemSerial);
                                DeviceInfo.setOverrideSerial(oemSerial);
                                updateSerialNumber();
                            }
                        }
                    });
                    emdkSerialPermissionHelper.init();
                } catch (Exception er) {
                    logger.warn("Failed to setup EMDK - {}", er.getMessage());
                }
            }
        }

        logDeviceInfo();

        serialNumber = DeviceInfo.getSerial();

        // All handler work runs on this thread; the core, the login binder and the heartbeat
        // workers share its looper.
        final HandlerThread thread = new HandlerThread("StreamerService");
        thread.start();
        this.looper = thread.getLooper();
        this.handler = new ServiceHandler(looper);
        streamerGlobal = new StreamerGlobal(this, this, looper);

        final AgentAuth manager = getAppComponent().getStatusTracker();
        statusSender = new ScreenWakeHelper(this, prefs);

        AgentAuthManager agentAuthManager = getAppComponent().getEventBus();
        loginService = new LoginBinder(getApplicationContext(), looper, prefs, manager, this, agentAuthManager, getAppComponent().getStreamerCore());
        ((LoginBinder)loginService).startObserving();

        networkCallback.start(this, handler);

        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(Intent.ACTION_SCREEN_ON);
        // The idle-mode broadcast exists only from API 23.
        if (23 <= Build.VERSION.SDK_INT) {
            networkFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        }

        receivers = getAppComponent().getSessions();
        if (receivers != null) {
            for (ActionReceiver receiver : receivers) {
                // Only enabled receivers get their action added and are told true; onDestroy tells
                // the same enabled ones false.
                if (receiver.isEnabled()) {
                    networkFilter.addAction(receiver.getAction());
                    receiver.onResult(true);
                }
            }
        }

        // Registered with the handler so onReceive runs on the worker thread rather than the main
        // thread.
        registerReceiver(networkStateReceiver, networkFilter, null, handler);

        serviceCallbacks = getAppComponent().createNotifier(this);

        orientationListener = new DisplaySizeWatcher(this, new DisplaySizeWatcher.DisplayChangeListener() {
            @Override
            public void onChanged(int width, int height, int rotation) {
                onScreenSizeChanged(width, height, rotation);
            }
        });
        preferResolution.setPrimary(prefs.getResolution());
        resolutionManager.setQuality(prefs.getPort());

        sessionManager = new ProviderManager(this, handler, resolutionManager);
        setStreamerType(prefs.getAccountType());

        // Provider order: the two platform providers when host is enabled, the add-on provider
        // when supported, the projection provider when relay is enabled and a profile or
        // credential store exists, and NullProvider always last.
        ArrayList<DeviceProvider> list = new ArrayList<>();
        if (prefs.isHostEnabled()) {
            list.add(new ZebraPlatform(this, handler, sessionManager));
            list.add(new PlatformProvider(this, handler, sessionManager));
        }
        if (prefs.isSupported()) {
            list.add(new KnoxProvider(this, handler, sessionManager, prefs.getAddonPackage()));
        }
        if (prefs.isRelayEnabled()) {
            final OverlayHost profile = getAppComponent().getProfile();
            final KeyHintProvider credentialStore = getAppComponent().getCredentialStore();
            if (profile != null || credentialStore != null) {
                mediaProjectionHolder = new ProjectionCloudService(
                        this,
                        profile,
                        credentialStore,
                        sessionManager);
                list.add(mediaProjectionHolder);
            }
        }
        list.add(NullProvider.INSTANCE);

        sessionManager.setProviders(list.toArray(new DeviceProvider[0]));
        sessionManager.setListener(this);

        streamerGlobal.setAudioEnabled(prefs.isPasswordSet());
        streamerGlobal.setDeviceProvider(sessionManager);
        chatHistoryBinder = new ChatHistoryBinder(Looper.getMainLooper());
        streamerGlobal.setSessionListener(chatHistoryBinder);

        // Providers are published and the notifier told of startup before INITED is marked, so the
        // first snapshot listeners receive already lists the providers.
        statusBuilder.setProviders(sessionManager.getProviderInfoArray());
        serviceCallbacks.onStartup();
        statusBuilder.markInited();

        updateStatus();

        handler.sendEmptyMessage(MSG_SERVER_INIT);
    }

    /**
     * Queues a stop without quit or logout, unhooks settings, login observation, broadcasts and
     * the network callback, then quits the looper safely and joins the worker, so the stop has
     * finished before the notifier and receivers hear of the destruction.
     */
    @Override
    public void onDestroy() {
        logger.trace("+");
        handler.obtainMessage(MSG_SERVER_STOP).sendToTarget();

        prefs.unregisterListener();

        loginService.stopObserving();
        unregisterReceiver(networkStateReceiver);

        networkCallback.stop(this);

        // The looper quits once the messages already due have run, MSG_SERVER_STOP above among
        // them; later ones are dropped.
        final Thread thread = looper.getThread();

        looper.quitSafely();

        // Interrupts are ignored and the join is retried, so destruction always waits for the
        // worker thread to end.
        while(true) {
            try {
                thread.join();
                serviceCallbacks.onServiceDestroy();
                if (receivers != null) {
                    for (ActionReceiver receiver : receivers) {
                        if (receiver.isEnabled())
                            receiver.onResult(false);
                    }
                }
                logger.trace("-");
                return;
            } catch (InterruptedException e) {
                // NOP
            }
        }
    }

    /**
     * Runs on the main thread. Every call resets the notifier, and a posted check moves a stopped
     * or quit status back to STARTING. Start, stop and close then become handler messages, boot
     * and config polling go to the login binder, a session stop is queued, resume and pause go to
     * the core, and the permission, projection and overlay actions have their own handlers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.trace("");

        serviceCallbacks.onReset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (currentStatus.state) {
                    case STATUS_SERVER_QUIT:
                    case STATUS_SERVER_STOP:
                        logger.info("Service start again, while state:{}, and change the service status to starting",
                                currentStatus.state);
                        statusBuilder.markStarting();
                        updateStatus();
                        break;
                    default:
                        logger.info("Service start again, while state:{}", currentStatus.state);
                }
            }
        });

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                logger.trace("action:{}", action);
                switch (action) {
                    case START_SERVER_ACTION:
                        requestServerStart();
                        break;
                    case STOP_SERVER_ACTION:
                        requestServerStop(false, false);
                        break;
                    case CLOSE_ACTION:
                        requestServerStop(true, false);
                        break;
                    case Intent.ACTION_RUN:
                        loginService.requestDeviceBoot();
                        break;
                    case START_CONFIG_POLLING_ACTION:
                        loginService.forceConfigPoll();
                        break;
                    case STOP_SESSION_ACTION:
                        handler.obtainMessage(MSG_STOP_SESSION_FROM_UI).sendToTarget();
                        break;
                    case RESUME_ACTION:
                        streamerGlobal.sendResumeMessage();
                        break;
                    case PAUSE_ACTION:
                        streamerGlobal.sendPauseMessage();
                        break;
                    case PERMISSION_RESPONSE_ACTION:
                        handlePermissionAck(intent);
                        break;
                    case MEDIA_PROJECTION_ACTION:
                        handleMediaProjectionResult(intent);
                        break;
                    case ZEBRA_OVERLAY_ACTION:
                        handleZebraOverlay();
                        break;
                    default:
                        break;
                }
            } else {
                logger.trace("start service from handleStartCommand");
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart may deliver a null intent, for which only the status check runs.
        return START_STICKY;
    }

    /**
     * Acts only on a JSON object whose cmd is update_policy in any case; other commands and empty
     * info do nothing, and parse errors only print a stack trace.
     */
    @Override
    public void onRelayNotification2(StreamerGlobal service, String info) {
        if (!TextUtils.isEmpty(info)) {
            try {
                final JSONObject object = new JSONObject(info);
                final String command = object.optString("cmd");
                if ("update_policy".equalsIgnoreCase(command)) {
                    updatePolicy();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The int must be a PermissionType ordinal; anything else, negative values included, throws
     * from values() and is only logged. Authorization wakes the screen and merges the media and
     * system permissions of every provider into one config, while file transfer asks only for
     * write storage; both go to the app component's connect together with the type.
     */
    @Override
    public void onRequestPermission2(StreamerGlobal service, int permissionType) {
        try {
            PermissionType type = PermissionType.values()[permissionType];

            if (permissionType == PermissionType.AUTH_PERMISSION.ordinal()) {
                statusSender.wakeScreen();
                final List<com.galsario.streamer.platform.DeviceInfo> list = sessionManager.getProviderInfos();
                final DeviceProvider.ProviderConfig config = new DeviceProvider.ProviderConfig.ProviderConfigBuilder()
                        .setPlatform(PlatformType.UNKNOWN)
                        .setSdkAtLeast18(true)
                        .build();
                for (com.galsario.streamer.platform.DeviceInfo info : list) {
                    config.mediaPermissions.addAll(info.config.mediaPermissions);
                    config.systemPermissions.addAll(info.config.systemPermissions);
                }
                getAppComponent().connect(config, type);
            } else if (permissionType == PermissionType.FILE_TRANSFER_PERMISSION.ordinal()) {
                final DeviceProvider.ProviderConfig config = new DeviceProvider.ProviderConfig.ProviderConfigBuilder()
                        .setPlatform(PlatformType.UNKNOWN)
                        .setSdkAtLeast18(true)
                        .addWriteStorage()
                        .build();
                getAppComponent().connect(config, type);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            logger.error("Unknown permission\n", permissionType);
            e.printStackTrace();
        }
    }
}
