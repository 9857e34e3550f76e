/*
 * Builds a PUT to "service" that sends a token's kind, status, name, description, start time and
 * duration as form fields. The public constructor stamps the start time with the current moment,
 * and the private one formats it.
 */
package app.net.request;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class UpdateTokenRequest extends BaseRequest {

    public UpdateTokenRequest(Account2 account, String token, int kind, int status, String name, String desc, int duration) {
        this(account, token, kind, status, name, desc, new Date(), duration);
    }

    private UpdateTokenRequest(Account2 account, String token, int kind, int status, String name, String desc, Date startTime, int duration) {
        super(account);
        setRequestCode(ACTION_UPDATE_TOKEN);
        setActionName("update_token");
        setPathSuffix("service");
        setMethod(HttpRequest.Method.PUT);
        setAuthEnabled(true);

        addFormParam("token", token);
        addFormParam("kind", Integer.toString(kind));
        addFormParam("status", Integer.toString(status));
        addFormParam("name", name);
        addFormParam("desc", desc);

        // HH is a 24-hour field, so 2:05:09 PM prints as 14:05:09; SimpleDateFormat uses the
        // device's default time zone, and the sent string carries no zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        addFormParam("start_time", dateFormat.format(startTime));

        addFormParam("duration", Integer.toString(duration));
        setAction("application/x-www-form-urlencoded");
    }
}
