package app.braravik.request2;

import com.galsario.remote.braravik2.xml.BraravikErrors;
import com.galsario.remote.braravik2.xml.BraravikSystemcrisis;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import app.braravik.config.ApiConfig;
import app.braravik.request.UserRequest;
import app.http.HttpClient;

/**
 * Sends one UserRequest as id 1 and reads error messages from a 422 reply.
 */
public class SystemCrisisTask extends ApiTask{

    /**
     * Request id for the crisis check, apart from 0 for the start event and 1 for the user
     * request.
     */
    private static final int EVENT_CRISIS_CHECK = 2;
    private String deviceId = null;
    private String key = null;
    private String secret = null;

    public SystemCrisisTask(ApiConfig config, String deviceId, String key, String secret) {
        super(config);
        this.deviceId = deviceId;
        this.key = key;
        this.secret = secret;
    }

    @Override
    protected boolean handleEvent(int requestId, HttpClient.ResultCode code, final HttpClient.HttpResponse response) {
        switch (requestId) {
            case 0:
                sendRequest(1, new UserRequest(getConfig(), deviceId, key, secret));
                break;
            case 1:
                // The switch below is entered only for status 422, so 401, 403 and 404 replies
                // record no messages.
                if (HttpClient.ResultCode.HTTP_RESULT_SUCC == code && 422 == response.getStatusCode()) {
                    Serializer serializer = new Persister();
                    switch (response.getStatusCode()) {
                        case 401: // failed
                        case 422: // failed
                        case 403:
                        case 404:
                            try {
                                BraravikErrors error = serializer.read(BraravikErrors.class, response.getBody(), false);
                                // Replaces the messages with the parsed list; a null body or a
                                // parse error is logged and leaves the previous messages.
                                this.setErrorMessages(error.getErrorMsg());
                            } catch (Exception e) {
                                LOG.error("Exception\n", e);
                            }
                            try {
                                // Sleeping after the parse delays the listener's notice of the 422
                                // by two seconds.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            break;
                        default:
                            break;
                    }

                }
                break;
            case EVENT_CRISIS_CHECK:
                if (HttpClient.ResultCode.HTTP_RESULT_SUCC == code && 200 == response.getStatusCode()) {
                    Serializer serializer = new Persister();
                    try {
                        BraravikSystemcrisis deviceCrisis = serializer.read(BraravikSystemcrisis.class, response.getBody(), false);
                    } catch (Exception e) {
                        LOG.error("Exception\n", e);
                    }
                }
                break;
        }

        return super.handleEvent(requestId, code, response);
    }
}
