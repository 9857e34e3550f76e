/*
 * Builds a PUT to the shared "src_action" path with form fields action_code "delete_srs" and the
 * given dev_uuid, tagged ACTION_DELETE_SRS so its response can be matched.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class DeleteSrsRequest extends BaseRequest {

    public DeleteSrsRequest(Account2 account, String srsDevUuid) {
        super(account);
        setRequestCode(ACTION_DELETE_SRS);
        setActionName("delete_srs");
        setMethod(HttpRequest.Method.PUT);
        setPathSuffix("src_action");
        setAuthEnabled(true);
        addFormParam("action_code", "delete_srs");
        addFormParam("dev_uuid", srsDevUuid);
        setAction("application/x-www-form-urlencoded");
    }
}
