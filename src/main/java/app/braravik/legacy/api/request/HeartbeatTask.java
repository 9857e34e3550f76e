package app.braravik.legacy.api.request;

import app.braravik.config.ApiConfig;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatXML;

/**
 * The legacy heartbeat service's {@link app.braravik.request2.HeartbeatTask}: it hands on the
 * session's auth mode (SessionConfig.forceAuth).
 */
public class HeartbeatTask extends app.braravik.request2.HeartbeatTask {

    public HeartbeatTask(ApiConfig config, BraravikHeartbeatXML.Code code, int authMode) {
        super(config, code, authMode);
    }

    public HeartbeatTask(ApiConfig config, BraravikHeartbeatXML.Code code,
                         BraravikHeartbeatXML.SessionConnInfoXML connInfo, int authMode) {
        super(config, code, connInfo, authMode);
    }

    /** The address goes out as the heartbeat's name and the port on each contact. */
    public HeartbeatTask(ApiConfig config, BraravikHeartbeatXML.Code code, String ip, int port, int authMode) {
        super(config, code, ip, port, authMode);
    }
}
