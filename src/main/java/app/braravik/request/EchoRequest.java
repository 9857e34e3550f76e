/*
 * Builds request id 21, an unauthenticated GET of echo/<compressKey>, for example echo/abc for the
 * key "abc".
 */
package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

// Request #21

public class EchoRequest extends BaseRequest {

    public EchoRequest(final ApiConfig config, String compressKey) {
        super(config);
        setRequestId(21);

        setPath(String.format("echo/%s", compressKey));
        setMethod(HttpRequest.HttpMethod.GET);
        setAuthenticated(false);
    }
}
