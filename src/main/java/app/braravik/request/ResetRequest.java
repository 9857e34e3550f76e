/*
 * Builds request id 14, an unauthenticated GET of the reset path with the email as its only query
 * parameter.
 */
package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

// Request #14

public class ResetRequest extends BaseRequest {
    public ResetRequest(final ApiConfig config, String email) {
        super(config);
        setRequestId(14);
        setMethod(HttpRequest.HttpMethod.GET);
        setPath("reset");
        setAuthenticated(false);
        addQueryParam("email", email);
    }
}
