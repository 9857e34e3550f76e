/*
 * Builds request id 2, an unauthenticated POST to verify identifying the device and user and
 * choosing between password and passcode credentials.
 */
package app.braravik.request;

import android.text.TextUtils;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

// Request #2

public class VerifyRequest extends BaseRequest {
    public VerifyRequest(final ApiConfig config, String macList) {
        super(config);
        setRequestId(2);
        setMethod(HttpRequest.HttpMethod.POST);
        setPath("verify");
        setAuthenticated(false);
        addFormParam("os", "2");
        addFormParam("dev_uuid", config.uuid);
        addFormParam("email", config.username);

        // TextUtils.isEmpty treats null and "" alike, so only a non-empty config.platform switches
        // to sending config.label as passcode and config.platform as verifykey.
        if (TextUtils.isEmpty(config.platform)) {
            addFormParam("password", config.password);
        } else {
            addFormParam("passcode", config.label);
            addFormParam("verifykey", config.platform);
        }
        // mac_list is sent only when a list is supplied.
        if (macList != null) {
            addFormParam("mac_list", macList);
        }
    }
}
