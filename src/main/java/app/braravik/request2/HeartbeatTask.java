package app.braravik.request2;

import android.os.SystemClock;

import com.galsario.remote.braravik2.xml.BraravikHeartbeatOptions;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatPolicyXML;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatServer;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatXML;
import com.galsario.remote.braravik2.xml.BraravikNotification;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import app.braravik.config.ApiConfig;
import app.braravik.request.HeartbeatRequest;
import app.http.HttpClient;

/**
 * Sends one HeartbeatRequest as id 1 and keeps the options, notification and policy from a 200
 * reply.
 */
public class HeartbeatTask extends ApiTask {

    private BraravikHeartbeatOptions options;
    private BraravikNotification notification;
    private BraravikHeartbeatPolicyXML policy;

    /**
     * Stays NO_AUTH unless a constructor gets authMode 1; any other number, such as 2, also means
     * NO_AUTH.
     */
    private HeartbeatRequest.AuthType authMode = HeartbeatRequest.AuthType.NO_AUTH;
    private BraravikHeartbeatXML.Code code;
    private String sessionName;
    private BraravikHeartbeatXML.SessionConnInfoXML connInfo;
    private String sessionId;
    private int flags;

    /**
     * Leaves sessionName and flags unset, so init and ifcfg beats from this form carry a null name
     * and flags 0.
     */
    public HeartbeatTask(ApiConfig config, BraravikHeartbeatXML.Code code, int authMode) {
        this(config, code, null, authMode);
    }

    @Override
    protected boolean handleEvent(int requestId, HttpClient.ResultCode resultCode, final HttpClient.HttpResponse response) {
        switch (requestId) {
            case 0:
                // init and ifcfg carry the session id, name and flags; every other code carries
                // connInfo instead.
                if (code == BraravikHeartbeatXML.Code.init || code == BraravikHeartbeatXML.Code.ifcfg) {
                    // uptimeMillis counts from boot and stops in deep sleep, so it is not a
                    // wall-clock time.
                    sendRequest(1, new HeartbeatRequest(getConfig(), this.code, SystemClock.uptimeMillis(), sessionId, sessionName, flags, authMode));
                } else {
                    sendRequest(1, new HeartbeatRequest(getConfig(), this.code, SystemClock.uptimeMillis(), connInfo, authMode));
                }
                break;
            case 1:
                if (HttpClient.ResultCode.HTTP_RESULT_SUCC == resultCode && 200 == response.getStatusCode()) {
                    Serializer serializer = new Persister();
                    try {
                        BraravikHeartbeatServer heartbeatServer = serializer.read(BraravikHeartbeatServer.class, response.getBody(), false);
                        // The fields change only when a 200 body parses; otherwise they keep their
                        // earlier values.
                        if (heartbeatServer != null) {
                            this.options = heartbeatServer.getOptions();
                            this.notification = heartbeatServer.getNotification();
                            this.policy = heartbeatServer.getPolicy();
                        }
                    } catch (Exception e) {
                        LOG.error("Exception\n", e);
                    }
                }
                break;
        }

        return super.handleEvent(requestId, resultCode, response);
    }

    public BraravikHeartbeatXML.Code getCode() {
        return code;
    }

    public BraravikNotification getNotification() {
        return notification;
    }

    public BraravikHeartbeatOptions getOptions() {
        return options;
    }

    public BraravikHeartbeatPolicyXML getPolicy() {
        return policy;
    }

    /**
     * Read when event 0 runs, so it must be set before start() to be sent.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * This form sets no connInfo, so it suits init and ifcfg codes, which send the session fields
     * instead.
     */
    public HeartbeatTask(ApiConfig config, BraravikHeartbeatXML.Code code, String sessionName, int flags, int authMode) {
        super(config);
        this.code = code;
        this.flags = flags;
        this.sessionName = sessionName;
        if (authMode == 1) {
            this.authMode = HeartbeatRequest.AuthType.AUTH_PASSWORD;
        }
    }

    public HeartbeatTask(ApiConfig config, BraravikHeartbeatXML.Code code, BraravikHeartbeatXML.SessionConnInfoXML connInfo, int authMode) {
        super(config);
        this.code = code;
        this.connInfo = connInfo;

        if (authMode == 1) {
            this.authMode = HeartbeatRequest.AuthType.AUTH_PASSWORD;
        }
    }
}
