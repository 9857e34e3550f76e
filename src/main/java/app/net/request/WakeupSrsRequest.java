/*
 * Builds a PUT to "src_action" with action_code "wakeup_srs" and the target device UUID as
 * URL-encoded form fields, tagged ACTION_WAKEUP_SRS.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class WakeupSrsRequest extends BaseRequest {
    public WakeupSrsRequest(Account2 account, String devUuid) {
        super(account);
        setRequestCode(ACTION_WAKEUP_SRS);
        setActionName("wakeup_srs");
        setMethod(HttpRequest.Method.PUT);
        setPathSuffix("src_action");
        setAuthEnabled(true);
        addFormParam("action_code", "wakeup_srs");
        addFormParam("dev_uuid", devUuid);
        setAction("application/x-www-form-urlencoded");
    }
}
