/*
 * Builds request id 44, an unauthenticated POST to session that sends every argument as a form
 * parameter.
 */
package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

// Request #44

public class SessionRequest extends BaseRequest {
    public SessionRequest(final ApiConfig config, int kind, int option, int progress, int result, String srcDevUuid, String srsDevUuid, String item, int amount, int sessionId) {
        super(config);

        setRequestId(44);
        setPath("session");
        setMethod(HttpRequest.HttpMethod.POST);
        setAuthenticated(false);

        addFormParam("kind", String.valueOf(kind));
        addFormParam("option", String.valueOf(option));
        addFormParam("progress", String.valueOf(progress));
        addFormParam("result", String.valueOf(result));
        // String.valueOf turns a null device UUID or item into the text "null" rather than
        // omitting the field, so the parameter is always present.
        addFormParam("src_dev_uuid", String.valueOf(srcDevUuid));
        addFormParam("srs_dev_uuid", String.valueOf(srsDevUuid));
        addFormParam("item", String.valueOf(item));
        addFormParam("amount", String.valueOf(amount));
        addFormParam("session_id", String.valueOf(sessionId));
    }
}
