/*
 * Builds a PUT to "src_action" with action_code "note_srs", the target device UUID and the note
 * text as URL-encoded form fields, tagged ACTION_NOTE_SRS for response matching.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class NoteSrsRequest extends BaseRequest {

    public NoteSrsRequest(Account2 account, String devUuid, String note) {
        super(account);
        setRequestCode(ACTION_NOTE_SRS);
        setActionName("note_srs");
        setMethod(HttpRequest.Method.PUT);
        setPathSuffix("src_action");
        setAuthEnabled(true);
        addFormParam("action_code", "note_srs");
        addFormParam("dev_uuid", devUuid);
        addFormParam("note", note);
        setAction("application/x-www-form-urlencoded");
    }
}
