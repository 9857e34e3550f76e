/*
 * Builds request id 9, a GET of relaysrc that passes the given id and the configured device UUID
 * as query parameters.
 */
package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

// Request #9

public class RelaySourceRequest extends BaseRequest {
    public RelaySourceRequest(final ApiConfig config, final String id) {
        super(config);

        setRequestId(9);
        setMethod(HttpRequest.HttpMethod.GET);
        setPath("relaysrc");
        addQueryParam("id", id);
        addQueryParam("dev_uuid", config.uuid);
    }
}
