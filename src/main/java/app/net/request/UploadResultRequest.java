/*
 * Builds a PUT to the same "upload_log" path that UploadLogRequest posts to, sending this device's
 * UUID, the session code and the integer result as form fields, tagged ACTION_UPLOAD_RESULT.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class UploadResultRequest extends BaseRequest {

    public UploadResultRequest(Account2 account, String sessionCode, int result) {
        super(account);
        setRequestCode(ACTION_UPLOAD_RESULT);
        setActionName("upload_result");
        setMethod(HttpRequest.Method.PUT);
        setPathSuffix("upload_log");
        setAuthEnabled(true);
        addFormParam("dev_uuid", account.getDevUuid());
        addFormParam("session_code", sessionCode);
        addFormParam("result", String.valueOf(result));
        setAction("application/x-www-form-urlencoded");
    }
}
