/*
 * Builds request id 40, an authenticated POST to service with form parameters for the requested
 * service.
 */
package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

// Request #40

public class ServiceCreateRequest extends BaseRequest {

    public final static int KIND_6 = 6;
    public final static int KIND_2 = 2;
    public final static int KIND_3 = 3;
    public final static int KIND_1 = 1;

    public final static int MODE_1 = 1;
    public final static int MODE_2 = 2;

    public final static int OPTION_1 = 1;
    public final static int OPTION_2 = 2;
    public final static int OPTION_3 = 3;
    public final static int OPTION_4 = 4;
    public final static int OPTION_5 = 5;

    public ServiceCreateRequest(final ApiConfig config, int kind, int mode, int option, String token) {
        super(config);
        setRequestId(40);
        setPath("service");
        setMethod(HttpRequest.HttpMethod.POST);
        setAuthenticated(true);
        // The kind argument is sent as service_id and the option argument as kind, so callers must
        // pass values in that order.
        addFormParam("service_id", String.valueOf(kind));
        addFormParam("mode", String.valueOf(mode));
        addFormParam("kind", String.valueOf(option));
        addFormParam("dev_uuid", config.uuid);
        // The token field is omitted entirely when token is null rather than sent empty.
        if (token != null)
            addFormParam("token", token);
    }
}
