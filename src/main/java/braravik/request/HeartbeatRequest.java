/*
 * Builds the authenticated PUT heartbeat (code 3) to servers/heartbeat/<device uuid>, sending
 * uptime as a form field; a null uptime throws NullPointerException at toString.
 */
package braravik.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;
import app.net.request.BaseRequest;

public class HeartbeatRequest extends BaseRequest {
    public HeartbeatRequest(Account2 account, Long uptime) {
        super(account);
        setRequestCode(3);
        setActionName("heartbeat");
        setMethod(HttpRequest.Method.PUT);
        setPathSuffix("servers/heartbeat/" + account.getDevUuid());
        setAuthEnabled(true);
        addFormParam("uptime", uptime.toString());
        setAction("application/x-www-form-urlencoded");
    }
}
