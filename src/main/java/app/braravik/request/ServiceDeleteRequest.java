/*
 * Builds request id 41, an authenticated DELETE of service/<serviceId> with no body or parameters.
 */
package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

/**
 * Service_41 delete service
 */
public class ServiceDeleteRequest extends BaseRequest {
    public ServiceDeleteRequest(final ApiConfig config, String serviceId) {
        super(config);
        setRequestId(41);
        setMethod(HttpRequest.HttpMethod.DELETE);
        setPath(String.format("service/%s", serviceId));
        setAuthenticated(true);
    }
}
