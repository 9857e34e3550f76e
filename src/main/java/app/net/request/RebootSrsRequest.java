/*
 * Builds a PUT to "src_action" with action_code "reboot_srs", the device UUID and a mode field
 * holding hardReboot as a decimal string, so 1 becomes "1"; the int is not range-checked.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class RebootSrsRequest extends BaseRequest {

    public RebootSrsRequest(Account2 account, String devUuid, int hardReboot) {
        super(account);
        setRequestCode(ACTION_REBOOT_SRS);
        setActionName("reboot_srs");
        setMethod(HttpRequest.Method.PUT);
        setPathSuffix("src_action");
        setAuthEnabled(true);
        addFormParam("action_code", "reboot_srs");
        addFormParam("dev_uuid", devUuid);
        addFormParam("mode", String.valueOf(hardReboot));
        setAction("application/x-www-form-urlencoded");
    }
}
