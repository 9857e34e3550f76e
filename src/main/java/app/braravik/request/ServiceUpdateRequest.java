/*
 * Builds request id 43, an authenticated PUT to service with form-encoded token, kind, status,
 * name, description, start time and duration. Both public constructors only choose the start_time
 * text and delegate to the private one.
 */
package app.braravik.request;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

/**
 * Service_43 update service
 */
public class ServiceUpdateRequest extends BaseRequest {

    public final static int KIND_1 = 1;
    public final static int KIND_2 = 2;

    public final static int STATUS_0 = 0;
    public final static int STATUS_1 = 1;

    public ServiceUpdateRequest(final ApiConfig config, String token, int kind, int status, String name, String desc,
                                Date start, int duration) {
        // The start date is rendered with the pattern year-month-day then 24-hour
        // hours:minutes:seconds in the device's default time zone; a null start fails here.
        this(config,
                token,
                kind,
                status,
                name,
                desc,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start),
                duration);
    }

    public ServiceUpdateRequest(final ApiConfig config, String token, int kind, int status, String name, String desc,
                                int duration) {
        // Without a start date the literal text "now" is sent as start_time.
        this(config,
                token,
                kind,
                status,
                name,
                desc,
                "now",
                duration);
    }

    private ServiceUpdateRequest(final ApiConfig config, String token, int kind, int status, String name, String desc,
                                 String start, int duration) {
        super(config);
        setRequestId(43);
        setPath("service");
        setMethod(HttpRequest.HttpMethod.PUT);
        setAuthenticated(true);
        addFormParam("token", token);
        addFormParam("kind", Integer.toString(kind));
        addFormParam("status", Integer.toString(status));
        addFormParam("name", name);
        addFormParam("desc", desc);
        addFormParam("start_time", start);
        addFormParam("duration", Integer.toString(duration));
        // Set explicitly because the body is these form parameters.
        setContentType("application/x-www-form-urlencoded");
    }
}
