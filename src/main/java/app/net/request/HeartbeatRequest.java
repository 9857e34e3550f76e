/*
 * Builds an authenticated PUT to clients whose JSON body is made by the caller and sent unchanged
 * as the raw body.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class HeartbeatRequest extends BaseRequest {
	public HeartbeatRequest(Account2 account, String body) {
		super(account);

		setRequestCode(48);
		setActionName("Heartbeat_src");
		setMethod(HttpRequest.Method.PUT);
		setPathSuffix("clients");
		setAuthEnabled(true);

		setAction("application/json;charset=utf-8");

		setRawBody(body);
	}
}
