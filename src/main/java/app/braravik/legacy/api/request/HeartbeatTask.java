package app.braravik.legacy.api.request;

import app.braravik.config.ApiConfig;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatXML;

/**
 * The legacy heartbeat service's {@link app.braravik.request2.HeartbeatTask}: it is given the
 * session token where that one takes an auth mode. The v2 server knows the device by its
 * credentials, so the heartbeat never forces password authentication.
 */
public class HeartbeatTask extends app.braravik.request2.HeartbeatTask {
    private static final int NO_AUTH = 0;

    public HeartbeatTask(ApiConfig config, BraravikHeartbeatXML.Code code, String sessionToken) {
        super(config, code, NO_AUTH);
    }

    public HeartbeatTask(ApiConfig config, BraravikHeartbeatXML.Code code,
                         BraravikHeartbeatXML.SessionConnInfoXML connInfo, String sessionToken) {
        super(config, code, connInfo, NO_AUTH);
    }

    /** The address goes out as the heartbeat's name and the port on each contact. */
    public HeartbeatTask(ApiConfig config, BraravikHeartbeatXML.Code code, String ip, int port, String sessionToken) {
        super(config, code, ip, port, NO_AUTH);
    }
}
