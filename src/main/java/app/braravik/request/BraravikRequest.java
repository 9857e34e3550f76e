/*
 * Builds an unauthenticated GET of the braravik path against its own fixed base URI and keeps the
 * supplied token on the object for later reading through getToken. No request id is set here.
 */
package app.braravik.request;

import java.net.URI;
import java.net.URISyntaxException;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

public class BraravikRequest extends BaseRequest {

    /**
     * Held only for callers; the constructor never adds it to the query, form or body.
     */
    private String token;

    public BraravikRequest(final ApiConfig config, String token) {
        super(config);

        try {
            setUri(new URI("https://st2-dc.vendor.example/api/"));
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        setPath("braravik");
        setMethod(HttpRequest.HttpMethod.GET);
        setAuthenticated(false);
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
