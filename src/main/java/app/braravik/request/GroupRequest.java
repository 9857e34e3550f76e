/*
 * Builds request id 50, a GET of group/<id>.xml with the device UUID as dev_uuid; unlike
 * AuthGroupRequest it does not set the authentication flag, so the BaseRequest value applies.
 */
package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

/**
 * Get_/group/%s.xml
 */

public class GroupRequest extends BaseRequest {

    private final static String groupPathFormat = "group/%s.xml";

    public GroupRequest(final ApiConfig config, String groupId) {
        super(config);
        setRequestId(50);
        // Initialize HTTP request.
        setMethod(HttpRequest.HttpMethod.GET);
        setPath(String.format(groupPathFormat, groupId));
        addQueryParam("dev_uuid", config.uuid);
    }
}
