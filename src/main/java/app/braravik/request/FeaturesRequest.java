/*
 * Builds request id 10, a GET of the features path, leaving the authentication flag at the
 * BaseRequest value.
 */
package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

// Request #10

public class FeaturesRequest extends BaseRequest {
    public FeaturesRequest(final ApiConfig config) {
        super(config);
        setRequestId(10);
        setMethod(HttpRequest.HttpMethod.GET);
        setPath("features");
    }
}
