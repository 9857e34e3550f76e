package app.braravik.core.config.request;

import app.braravik.config.ApiConfig;
import app.braravik.request.BaseRequest;
import app.braravik.request2.ApiTask;
import app.http.HttpClient;

/**
 * Sends one API call's tracking data to the v2 server: GET tracking?data=params.
 */
public class TrackingRequest extends ApiTask {
    private final String params;

    public TrackingRequest(ApiConfig config, String params) {
        super(config);
        this.params = params;
    }

    @Override
    protected boolean handleEvent(int requestId, HttpClient.ResultCode resultCode, HttpClient.HttpResponse response) {
        if (requestId == STEP_START) {
            BaseRequest request = new BaseRequest(getConfig()).setPath("tracking");
            request.addQueryParam("data", params);
            sendRequest(STEP_END, request);
        }
        return false;
    }
}
