/*
 * Builds request id 52, an unauthenticated POST to initpassword carrying email, token hash, the
 * password and the device UUID as form parameters.
 */
package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

// Request #52

public class InitPasswordRequest extends BaseRequest {
    public InitPasswordRequest(final ApiConfig config, String email, String tokenHash, String password, boolean passwordV1) {
        super(config);
        setRequestId(52);

        setMethod(HttpRequest.HttpMethod.POST);
        setPath("initpassword");
        setAuthenticated(false);

        addFormParam("email", email);
        addFormParam("tokenhash", tokenHash);
        // Exactly one password field is sent: passwordv1 when the flag is true, password
        // otherwise.
        if (passwordV1) {
            addFormParam("passwordv1", password);
        } else {
            addFormParam("password", password);
        }
        addFormParam("dev_uuid", config.uuid);
    }
}
