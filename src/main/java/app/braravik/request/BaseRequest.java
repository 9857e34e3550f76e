package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

/**
 * A v2 API request: the config's server URI with "/api/braravik/v2/", its User-Agent and
 * language, and Basic auth with the config's credentials unless a request turns it off.
 * The id tells the task which of its requests answered.
 */
public class BaseRequest extends HttpRequest {

    private final ApiConfig config;
    private int requestId;

    public BaseRequest(ApiConfig config) {
        this.config = config;
        setUri(config.serverUri);
        setUserAgent(config.userAgent);
        setAcceptLanguage(config.language);
        setAuthenticated(true);
    }

    public int getRequestId() {
        return requestId;
    }

    public BaseRequest setRequestId(int requestId) {
        this.requestId = requestId;
        return this;
    }

    /** The path under the URI set last. */
    public BaseRequest setPath(String path) {
        setPathSuffix(path);
        return this;
    }

    public BaseRequest setAuthenticated(boolean authenticated) {
        setBasicAuth(authenticated ? config.credentials : null);
        return this;
    }
}
