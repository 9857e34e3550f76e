/*
 * Builds the authenticated DELETE srs_off request (code 15) for servers/<device uuid>; it carries
 * no body, though a content type is still set.
 */
package braravik.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;
import app.net.request.BaseRequest;

public class SrsOffRequest extends BaseRequest {
    public SrsOffRequest(Account2 account) {
        super(account);
        setRequestCode(15);
        setActionName("srs_off");
        setMethod(HttpRequest.Method.DELETE);
        setPathSuffix("servers/" + account.getDevUuid());
        setAuthEnabled(true);
        setAction("application/x-www-form-urlencoded");
    }
}
