/*
 * Builds request id 42, an authenticated GET that looks up services either by id in the path or by
 * device UUID and mode in the query.
 */
package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

/**
 * Service_42 get service
 */
public class ServiceGetRequest extends BaseRequest {
    public final static int KIND_2 = 2;
    public final static int KIND_3 = 3;
    public final static int KIND_1 = 1;

    public final static int KIND_4 = 4;
    public final static int KIND_5 = 5;
    public final static int KIND_6 = 6;

    public ServiceGetRequest(final ApiConfig config, String serviceId) {
        super(config);
        setRequestId(42);
        setPath(String.format("service/%s", serviceId));
        setMethod(HttpRequest.HttpMethod.GET);
        setAuthenticated(true);
    }

    /**
     * Here the path is just service and the mode is sent under the name service_id, so for mode 2
     * the query has service_id=2.
     */
    public ServiceGetRequest(final ApiConfig config, String devUuid, int mode) {
        super(config);
        setRequestId(42);
        setPath("service");
        setMethod(HttpRequest.HttpMethod.GET);
        setAuthenticated(true);
        addQueryParam("dev_uuid", devUuid);
        addQueryParam("service_id", String.valueOf(mode));
    }
}
