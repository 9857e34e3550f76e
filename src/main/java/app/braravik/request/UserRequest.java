/*
 * Builds request id 1, an unauthenticated POST to user with the email, password and its
 * confirmation as form parameters.
 */
package app.braravik.request;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

// Request #1

public class UserRequest extends BaseRequest {
    /**
     * Kept on the object after construction; they are read only when building the form parameters.
     */
    private String email = null;
    private String password = null;
    private String passwordConfirmation = null;

    public UserRequest(final ApiConfig config, final String email, final String password, final String passwordConfirmation) {
        super(config);
        this.email = email;
        this.password = password;
        this.passwordConfirmation = passwordConfirmation;

        setRequestId(1);
        setPath("user");
        setMethod(HttpRequest.HttpMethod.POST);
        setAuthenticated(false);
        addFormParam("email", this.email);
        addFormParam("password", this.password);
        addFormParam("password_confirmation", this.passwordConfirmation);
    }
}
