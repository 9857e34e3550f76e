/*
 * Builds a PUT to "src_action" with action_code "rename_srs", the device UUID and the new name as
 * URL-encoded form fields, tagged ACTION_RENAME_SRS.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class RenameSrsRequest extends BaseRequest {

    public RenameSrsRequest(Account2 account, String devUuuid, String deviceName) {
        super(account);
        setRequestCode(ACTION_RENAME_SRS);
        setActionName("rename_srs");
        setMethod(HttpRequest.Method.PUT);
        setPathSuffix("src_action");
        setAuthEnabled(true);

        addFormParam("action_code", "rename_srs");
        addFormParam("dev_uuid", devUuuid);
        addFormParam("name", deviceName);
        setAction("application/x-www-form-urlencoded");
    }
}
