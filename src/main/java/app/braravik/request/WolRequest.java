/*
 * Builds request id 54, a GET of wol/<id>.xml, for example wol/abc.xml, with the configured device
 * UUID as dev_uuid.
 */
package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

// Request #54

public class WolRequest extends BaseRequest {
    public WolRequest(final ApiConfig config, String wol_uuid) {
        super(config);

        setRequestId(54);

        setPath(String.format("wol/%s.xml", wol_uuid));
        setMethod(HttpRequest.HttpMethod.GET);
        addQueryParam("dev_uuid", config.uuid);
    }
}
