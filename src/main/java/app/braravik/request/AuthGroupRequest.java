/*
 * Builds request id 50, an authenticated GET of group/<id>.xml that also sends the configured
 * device UUID as the dev_uuid query parameter.
 */
package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

/**
 * /group/%s.xml Authenticated version
 */

public class AuthGroupRequest extends BaseRequest {

    public AuthGroupRequest(final ApiConfig config, String groupId) {
        super(config);

        setRequestId(50);

        setMethod(HttpRequest.HttpMethod.GET);
        setPath(String.format("group/%s.xml", groupId));
        addQueryParam("dev_uuid", config.uuid);

        setAuthenticated(true);
    }
}
