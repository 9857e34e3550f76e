/*
 * Builds request id 53, a GET of getpolicy that sends the configured device UUID twice, as both
 * uuid and dev_uuid query parameters.
 */
package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

// Request #53

public class PolicyRequest extends BaseRequest {
    public PolicyRequest(final ApiConfig config) {
        super(config);

        setRequestId(53);
        setMethod(HttpRequest.HttpMethod.GET);
        setPath("getpolicy");
        addQueryParam("uuid", config.uuid);
        addQueryParam("dev_uuid", config.uuid);
    }
}
