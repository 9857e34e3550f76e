/*
 * Builds request id 25, a GET of the teams path, leaving the authentication flag at the
 * BaseRequest value.
 */
package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

// Request #25

public class TeamsRequest extends BaseRequest {
    public TeamsRequest(final ApiConfig config) {
        super(config);

        setRequestId(25);
        setMethod(HttpRequest.HttpMethod.GET);
        setPath("teams");
    }
}
