/*
 * Builds a POST to "upload_log" with this account's own device UUID and the integer reason as
 * decimal form fields, tagged ACTION_UPLOAD_LOG.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class UploadLogRequest extends BaseRequest {

    public UploadLogRequest(Account2 account, int reason) {
        super(account);
        setRequestCode(ACTION_UPLOAD_LOG);
        setActionName("upload_log");
        setMethod(HttpRequest.Method.POST);
        setPathSuffix("upload_log");
        setAuthEnabled(true);
        addFormParam("dev_uuid", account.getDevUuid());
        addFormParam("reason", String.valueOf(reason));
        setAction("application/x-www-form-urlencoded");
    }
}
