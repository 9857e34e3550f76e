/*
 * Bridges the Java service layer and the native streaming core, which is reached through the
 * nativePtr handle. The public methods configure and drive the core once initialize has produced a
 * nonzero handle. The @Keep private methods are entry points for the native layer: they supply
 * audio, video, input and session objects, and they report session events. Those events update the
 * shared SessionInfo state and are forwarded to the StreamerCallback. Pause and resume requests
 * are posted as messages and run on the Looper given to the constructor. A ProviderManager must be
 * set with setDeviceProvider before start and before the native layer requests devices, because
 * those paths dereference it with no null check.
 */
package com.galsario.streamer;

import android.app.Service;
import android.content.Context;
import android.graphics.Point;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.streamer.openssl.X509Store;
import com.galsario.streamer.platform.PlatformType;
import com.galsario.streamer.platform.ProviderManager;
import com.galsario.streamer.service.PeerInfo;
import com.galsario.streamer.service.SessionFileTransferLog;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.session.MessageHandler;
import com.galsario.streamer.session.SessionImpl;
import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.streamer.vdevice.AudioSource;
import com.galsario.streamer.vdevice.EventSink;
import com.galsario.streamer.vdevice.InputDispatcher;
import com.galsario.streamer.vdevice.InputEventSinkBridge;
import com.galsario.streamer.vdevice.NullVideoCapture;
import com.galsario.streamer.vdevice.RebootHandler;
import com.galsario.streamer.vdevice.RemoteAudioSink;
import com.galsario.streamer.vdevice.RemoteVideoSink;
import com.galsario.streamer.vdevice.VirtualDeviceListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamerGlobal extends Binder implements Handler.Callback {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Streamer");

    public final static int RESULT_OK      = 0;
    public final static int RESULT_PENDING = 9;
    public final static int RESULT_FAILED  = 10;

    /**
     * Enable session manager shared mode, via {@link #configureSessionManager}
     */
    public final static int MODE_SHARED = 1;

    public enum StopReason {

        NONE,

        /**
         * ended by max time up
         */
        TIME_UP,

        /**
         * ended by disconnect event
         */
        CLOSE,

        /**
         * ended by streamer backend
         */
        BACKEND,

        /**
         * ended by UI request
         */
        UI
    }

    /**
     * Handle to the native core; 0 means not yet initialized or already deinitialized, which the
     * guarded methods check before any native call.
     */
    private             long nativePtr;
    private ProviderManager deviceProvider = null;
    /**
     * Consulted only when an audio sink is created, so changing it affects sinks created
     * afterwards, not one already built.
     */
    private boolean         audioEnabled = true;

    private MessageHandler sessionListener;

    private final Service                           service;
    private final Handler                           handler;
    private final StreamerCallback                  callback;
    private final SessionInfo.SessionInfoBuilder    stateBuilder;
    /**
     * Reassigned from stateBuilder on every transition and peer update; getState returns whatever
     * value was stored last.
     */
    private       SessionInfo                       state;
    /**
     * Last orientation passed to configureDisplay; sizeListener reuses it because size-change
     * events carry no orientation.
     */
    private int                                     orientation;


    /**
     * The pause code is private, so only sendPauseMessage can post it, while the resume code is
     * public.
     */
    private static final int MSG_SESSION_PAUSE = 7;
    public static final int MSG_SESSION_RESUME = 8;

    public static final int DEFAULT_PRIORITY = 6;

    public static final int CONN_TYPE_NONE  = 0;
    public static final int CONN_TYPE_RELAY = 1;

    public static final int AUTH_TYPE_KEY      = 2;
    public static final int AUTH_TYPE_PASSWORD = 3;

    private static final int MAX_BUFFER_COUNT = 8;

    static {
        try {
            Runtime.getRuntime().loadLibrary("streamer-jni");
        } catch (UnsatisfiedLinkError e) {
            LOG.error("Failed to load library.\n", e);
        }
        // Runs once when the class is loaded, before any instance exists.
        nativeClassInitialize();
    }

    public interface StreamerCallback {

        void onSessionPause(StreamerGlobal streamer);

        void onSessionResume(StreamerGlobal streamer);

        void onSessionStart2(StreamerGlobal streamer);

        void onRequestPermission2(StreamerGlobal streamer, int permission);

        void onSessionStop2(StreamerGlobal streamer);

        Point onGetVideoSize2(StreamerGlobal streamer, int mediaWidth, int mediaHeight);

        void onSessionFileTransfer(SessionFileTransferLog log);

        void onRelayKeyExpire2(StreamerGlobal streamer);

        void onRelayReconnect2(StreamerGlobal streamer);

        void onRelayNotification2(StreamerGlobal streamer, String key);

        void onSessionTracking(StreamerGlobal streamer, @NonNull PeerInfo peerInfo);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionType {}

    /**
     * The handler is bound to the given looper, so pause and resume messages run there whatever
     * thread posts them; the state starts as an empty build, and the application context is handed
     * to the native layer.
     */
    public StreamerGlobal(Service service, StreamerCallback callback, Looper looper) {
        LOG.trace("");
        this.service  = service;
        this.callback = callback;

        this.handler = new Handler(looper, this);

        stateBuilder = new SessionInfo.SessionInfoBuilder();
        state = stateBuilder.build();

        nativeSetContext(service.getApplicationContext());
    }

    @Keep
    private RemoteAudioSink createAudioSink(long handle) {

        // Returns null when audio has been disabled through setAudioEnabled or when the provider
        // reports no display info; otherwise the sink wraps the native handle.
        if (!audioEnabled) {
            LOG.info("audio is administratively disabled");
            return null;
        }

        AudioSource displayInfo = deviceProvider.getDisplayInfo();

        if (null == displayInfo) {
            return null;
        }

        return new RemoteAudioSink(handle, displayInfo);
    }

    @Keep
    private InputEventSinkBridge createInputEventSink() {
        // Builds the input path: a dispatcher is given the provider's event sink and reboot
        // handler, then wrapped in a bridge object that the method returns.
        RebootHandler rebootHandler = deviceProvider.getRebootHandler();
        EventSink eventSink = deviceProvider.getEventSink();

        InputDispatcher inputDispatcher = new InputDispatcher();
        inputDispatcher.setEventSink(eventSink);
        inputDispatcher.setRebootHandler(rebootHandler);

        return new InputEventSinkBridge(inputDispatcher);
    }

    @Keep
    private SessionImpl createSession(long handle) {
        // Each session gets the listener that is current at creation time; a later
        // setSessionListener does not reach sessions that were already created.
        SessionImpl session = new SessionImpl(handle);
        session.setHandler(sessionListener);
        return session;
    }

    /**
     * One listener shared by every video sink this object creates.
     */
    private final VirtualDeviceListener.SizeListener sizeListener = new VirtualDeviceListener.SizeListener() {
        @Override
        public void onSizeChanged(Point screenSize, Point videoSize) {
            int screenX = screenSize.x;
            int screenY = screenSize.y;
            int videoX  = videoSize.x;
            int videoY  = videoSize.y;
            // If any of the four dimensions is zero, a partial size like 1080x0 is ignored.
            if (screenX == 0 || screenY == 0 || videoX == 0 || videoY == 0) {
                LOG.warn("invalid size");
                return;
            }

            // Example: a 1080x2340 screen with 540x1170 video forwards those four values, plus the
            // last stored orientation.
            configureDisplay(screenX, screenY, videoX, videoY, orientation);
        }
    };

    @Keep
    private RemoteVideoSink createVideoSink(long handle, int caps, int buffers) {
        // caps and buffers are passed to the provider unchanged.
        VirtualDeviceListener videoDevice = deviceProvider.createMirror(caps, buffers);
        if (videoDevice == null) {
            LOG.error("video capture not created, using a null impl");
            // The fallback means a RemoteVideoSink is always returned and sizeListener is still
            // attached.
            videoDevice = new NullVideoCapture();
        }

        videoDevice.setSizeListener(sizeListener);

        return new RemoteVideoSink(handle, videoDevice);
    }

    /**
     * Runs on the handler's looper through MSG_SESSION_PAUSE; it is ignored unless the session is
     * started, so repeated pause requests are no-ops.
     */
    private void pauseSession() {
        LOG.trace("");
        if (state.state != StreamerService.SessionStatus.STATUS_SESSION_START) return;

        nativePauseSession(nativePtr);
        state = stateBuilder.pause();

        callback.onSessionPause(this);
    }

    /**
     * Mirror of pauseSession: acts only from the paused state and returns state to started through
     * stateBuilder.start.
     */
    private void resumeSession() {
        LOG.trace("");
        if (state.state != StreamerService.SessionStatus.STATUS_SESSION_PAUSED) return;

        nativeResumeSession(nativePtr);
        state = stateBuilder.start();

        callback.onSessionResume(this);
    }

    private ProviderManager getDeviceProvider() {
        return this.deviceProvider;
    }

    private void reportFileTransfer(SessionFileTransferLog log) {
        callback.onSessionFileTransfer(log);
    }

    private void reportSessionTracking(@NonNull PeerInfo peerInfo) {
        // The builder is updated first, so getState called inside the callback already carries the
        // new peer info.
        stateBuilder.setPeerInfo(peerInfo);
        state = stateBuilder.build();
        callback.onSessionTracking(this, peerInfo);
    }

    /**
     * Returns the video size packed for the native side: width in the upper 16 bits, height in the lower 16 bits.
     */
    @Keep
    private int onGetVideoSize(int mediaWidth, int mediaHeight) {
        Point resolution = callback.onGetVideoSize2(this, mediaWidth, mediaHeight);
        // Example: 1280x720 gives (1280 << 16) | 720 = 83886800. The height must fit in 16 bits; a
        // larger or negative height would overwrite the width bits.
        return (resolution.x << 16) | resolution.y;
    }

    @Keep
    private void sendSessionFileTransferLog(boolean upload, boolean result, String fileName, long fileSize, long transferSize) {

        // Copies the native arguments field by field into a log object, which is forwarded
        // unchanged to the callback.
        SessionFileTransferLog log = new SessionFileTransferLog();
        log.upload = upload;
        log.result = result;
        log.fileName = fileName;
        log.fileSize = fileSize;
        log.transferSize = transferSize;

        reportFileTransfer(log);
    }

    @Keep
    private void sendSessionTracking(String os, String udid, String version, String productId, String name) {
        // Tracking info that arrives outside an active session is dropped, not kept for the next
        // session.
        if (!state.isActive()) {
            LOG.warn("no session, dropping tracking info");
            return;
        }

        PeerInfo peerInfo = new PeerInfo();
        peerInfo.os        = os;
        peerInfo.udid      = udid;
        peerInfo.version   = version;
        peerInfo.productId = productId;
        peerInfo.displayName   = name;

        reportSessionTracking(peerInfo);
    }

    @Keep
    private void onRelayKeyExpire() {
        callback.onRelayKeyExpire2(this);
    }

    @Keep
    private void onRelayNotification(String extra) {
        callback.onRelayNotification2(this, extra);
    }

    @Keep
    private void onSessionStart(int connType, int authType, boolean dynamicResolution, String deviceName) {
        LOG.trace("connType:{} authType:{} name:<{}>", connType, authType, deviceName);

        final com.galsario.streamer.platform.DeviceInfo inputInfo = deviceProvider.getInputInfo();
        // Voice counts as supported when the provider reports no input info, and is turned off
        // only on the LOLLIPOP platform type.
        final boolean voiceSupport = inputInfo == null || inputInfo.config.platform != PlatformType.LOLLIPOP;

        stateBuilder.setConnectionType(connType);
        stateBuilder.setAuthType(authType);
        stateBuilder.setPeerName(deviceName);
        stateBuilder.setVoice(voiceSupport);
        stateBuilder.setDynamicResolution(dynamicResolution);
        // State becomes session-started before the provider pause and the callback, so the
        // callback already sees the new state through getState.
        state = stateBuilder.startSession();

        // The local device provider is paused while a remote session runs; onSessionStop resumes
        // it.
        deviceProvider.pause();
        callback.onSessionStart2(this);

        // The voice capability reaches the native layer last, only after the callback has
        // returned.
        nativeConfigureControl(nativePtr, voiceSupport);
    }

    @Keep
    private void onSessionStop() {
        LOG.trace("");

        // Same order as onSessionStart: the state changes first, then the provider is resumed,
        // then the callback runs.
        state = stateBuilder.stop();
        deviceProvider.resume();
        callback.onSessionStop2(this);
    }

    @Keep
    private void onRequestPermission(int permission) {
        callback.onRequestPermission2(this, permission);
    }

    @Keep
    private void onRelayReconnect() {
        callback.onRelayReconnect2(this);
    }

    private native static void nativeConfigPolicy(long nativePtr, int policy, int value);

    private native static void nativePauseSession(long nativePtr);

    private native static void nativeResumeSession(long nativePtr);

    private static native void nativeStart(long nativePtr);

    private static native void nativeStop(long nativePtr);

    private static native void nativeStopSession(long nativePtr, int reason);

    private native static void nativeDeinitialize(long nativePtr);

    private native static void nativeConfigInetConnector(long nativePtr, int port, boolean enableSsl);

    private native static void nativeConfigRelayConnector(long nativePtr, String key, byte[] addr, int port, String password, int sslFlag);

    private native static void nativeConfigDisplay(long nativePtr, int screenX, int screenY, int videoX, int videoY, int orientation);

    private native static void nativeConfigureControl(long nativePtr, boolean voiceSupport);

    private native static void nativeSetSupportChat(long nativePtr, boolean enabled);

    private native static void nativeClassInitialize();

    private native static int nativeSetContext(Context context);

    private native static void nativeSetLogLevel(int level);

    private native static void nativeConfigSessionManager(long nativePtr, int policy, boolean singleSession,
                                                         String displayName, String ptt, String password, boolean localAuthentication,
                                                         String trustedSCUuidList, byte[] sessionSignKey, int forceAuth, byte[] sslcert,
                                                         byte[] sslkey, byte[] prvkey, byte[] rootca, byte[] trustca, byte[] crl);
    private native static void nativeSetSessionLogId(long nativePtr, long sessionId);

    private native static void nativeSetSessionIdleTimeout(long nativePtr, long timeout);

    private native static void nativeSetRequestPermission(long nativePtr, int permission);

    /**
     * The only non-static native method here, so the native side receives this instance along with
     * the arguments.
     */
    private native long nativeInitialize(long versionCode, long capsPtr);

    public Service getService() {
        return service;
    }

    /**
     * The session information, see {@link com.galsario.streamer.service.SessionInfo}.
     */
    public SessionInfo getState() {
        return state;
    }

    public void initialize(String version, X509Store certs) {
        // Later calls depend on nativePtr being nonzero. The certificate store is handed to the
        // native core as a raw pointer, which then owns it.
        this.nativePtr = this.nativeInitialize(DeviceInfo.parseVersionCode(version), certs.takeHandle());
        LOG.trace("version:{} nativePtr:{}", version, this.nativePtr);
    }

    public void sendPauseMessage() {
        LOG.trace("");
        // Posts a message instead of pausing directly, so the pause runs on the constructor's
        // looper and the method can be called from any thread.
        handler.obtainMessage(MSG_SESSION_PAUSE).sendToTarget();
    }

    public void sendResumeMessage() {
        LOG.trace("");
        handler.obtainMessage(MSG_SESSION_RESUME).sendToTarget();
    }

    public void setSessionListener(MessageHandler handler) {
        sessionListener = handler;
    }

    public void start() {
        LOG.trace("");

        // Requires initialize first; the device provider is started before the native core.
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        this.deviceProvider.start();
        nativeStart(nativePtr);
    }

    public void stop() {
        LOG.trace("");

        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        // Reverse of start: the provider is stopped, then the native core.
        this.deviceProvider.stop();
        nativeStop(nativePtr);
    }

    public void stopSession(int reason) {
        LOG.trace("reason:{}", reason);

        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        nativeStopSession(nativePtr, reason);
    }

    public void configureInetConnector(StreamerOptions info) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        // Nothing is configured when enableInet is false; minPort is the only port value passed
        // on.
        if (info.enableInet) {
            nativeConfigInetConnector(nativePtr, info.minPort, info.enableInetSsl);
        }
    }

    public void configurePolicy(int policy, int value) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        nativeConfigPolicy(nativePtr, policy, value);
    }

    public void configureRelayConnector(@Nullable InetSocketAddress address, @Nullable String sessionKey, @Nullable String password, int sslFlag) {
        if (nativePtr == 0L) {
            LOG.error("not initialized");
            return;
        }

        // Both address and sessionKey are required, while a null password is passed through as is.
        if (null == address || null == sessionKey) {
            LOG.error("relay address or key is null, ignored");
            return;
        }

        // Raw address bytes, 4 for IPv4 or 16 for IPv6, as InetAddress.getAddress returns them.
        final byte[] inetAddr = address.getAddress().getAddress();
        final int port        = address.getPort();

        nativeConfigRelayConnector(nativePtr, sessionKey, inetAddr, port, password, sslFlag);
    }

    /**
     * Configure the display metrics.
     * @param screenX Physical screen width in pixels.
     * @param screenY Physical screen height in pixels.
     * @param videoX Video frame width in pixels. Could be different from screenX.
     * @param videoY Video frame height in pixels.
     * @param orientation The display orientation.
     */
    public void configureDisplay(int screenX, int screenY, int videoX, int videoY, int orientation) {
        LOG.info("width:{} height:{} vwidth:{} vheight:{} orientation:{}", screenX, screenY, videoX, videoY, orientation);
        // Stored before the native call so that later sizeListener events reuse this orientation.
        this.orientation = orientation;
        nativeConfigDisplay(nativePtr, screenX, screenY, videoX, videoY, orientation);
    }

    /**
     * Allow the java side to notify the native side about the chat capability.
     *
     * @param enabled true if the java side is ready to send/receive, otherwise false.
     */
    public void setSupportChat(boolean enabled) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }
        nativeSetSupportChat(nativePtr, enabled);
    }

    /**
     * Enable / Disable audio streaming sink.
     *
     * @param enabled true to enable, otherwise disable
     */
    public void setAudioEnabled(boolean enabled) {
        // Read only by createAudioSink.
        this.audioEnabled = enabled;
    }

    /**
     * Sets the device provider for the streamer.
     *
     * @param provider Device provider to be used by this streamer.
     */
    public void setDeviceProvider(ProviderManager provider) {
        // Must be set before start, stop or any native sink request, because those paths use it
        // with no null check.
        this.deviceProvider = provider;
    }

    public static void setLogLevel(int level) {
        // Static and independent of nativePtr, so it can be called before initialize.
        nativeSetLogLevel(level);
    }

    /**
     * Set session logging id.
     */
    public void setSessionLogId(long sessionId) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }
        nativeSetSessionLogId(nativePtr, sessionId);
    }

    /**
     * Set session idle timeout.
     *
     * @param timeout the time to shutdown session if it idles for a specific time (in sec).
     */
    public void setSessionIdleTimeout(long timeout) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }
        LOG.info("set SessionIdleTimeout to {} secs", timeout);
        nativeSetSessionIdleTimeout(nativePtr, timeout);
    }

    public void setRequestPermission(int permission) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }
        nativeSetRequestPermission(nativePtr, permission);
    }

    /**
     * Passes the session manager settings to the native layer.
     *
     * @param policy Bit field, see {@link #MODE_SHARED}.
     * @param shared Shared mode.
     */
    public void configureSessionManager(int policy, boolean shared,
                                        String prompt_text,
                                        String ptt_text,
                                        String password,
                                        boolean usePasswordOnly,
                                        String trustedSCUuidList,
                                        byte[] sessionSignKey,
                                        int forceAuth,
                                        byte[] sslcert,
                                        byte[] sslkey,
                                        byte[] prvkey,
                                        byte[] rootca,
                                        byte[] trustca,
                                        byte[] crl)
    {
        // Logged before the nativePtr check, so the settings are traced even when the call is then
        // dropped.
        LOG.trace("policy:{} isShared:{} displayName:<{}> root:<{}> checkRootPath:{} scuuid:<{}> forceAuth:{}",
                policy, shared, prompt_text, ptt_text, usePasswordOnly, trustedSCUuidList, forceAuth);

        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        nativeConfigSessionManager(nativePtr, policy, shared, prompt_text, ptt_text, password, usePasswordOnly, trustedSCUuidList, sessionSignKey, forceAuth,
                                   sslcert, sslkey, prvkey, rootca, trustca, crl);
    }

    public void deinitialize() {
        LOG.trace("");

        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        // nativePtr is cleared afterwards so later calls hit the guards; a second deinitialize
        // only logs an error.
        this.nativeDeinitialize(nativePtr);
        nativePtr = 0;
    }

    public static  void setContext(Context context) {
        // Static form of the constructor's context call, not tied to nativePtr.
        nativeSetContext(context);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Unknown codes are only logged; returning true in every case tells the Handler that the
        // message was handled here.
        switch (msg.what) {
            case MSG_SESSION_PAUSE:
                LOG.trace("MSG_SESSION_PAUSE");
                pauseSession();
                break;
            case MSG_SESSION_RESUME:
                LOG.trace("MSG_SESSION_RESUME");
                resumeSession();
                break;
            default:
                LOG.warn("Unsupported message {}", msg.what);
                break;
        }
        return true;
    }
}
