/*
 * Builds request id 8, an authenticated GET of relay/<device uuid>.xml with no parameters or body.
 */
package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

// Request #8

public class RelayRequest extends BaseRequest {
    public RelayRequest(final ApiConfig config) {
        super(config);

        setRequestId(8);
        setMethod(HttpRequest.HttpMethod.GET);
        setPath(String.format("relay/%s.xml", config.uuid));
        setAuthenticated(true);
    }
}
