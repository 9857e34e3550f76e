/*
 * Builds a PUT to the shared "src_action" path carrying action_code "disconn_srs" and the given
 * device UUID as URL-encoded form fields, tagged ACTION_DISCONN_SRS.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class DisconnectSrsRequest extends BaseRequest {

    public DisconnectSrsRequest(Account2 account, String devUuid) {
        super(account);
        setRequestCode(ACTION_DISCONN_SRS);
        setActionName("disconn_srs");
        setMethod(HttpRequest.Method.PUT);
        setPathSuffix("src_action");
        setAuthEnabled(true);
        addFormParam("action_code", "disconn_srs");
        addFormParam("dev_uuid", devUuid);
        setAction("application/x-www-form-urlencoded");
    }
}
