/*
 * Builds an authenticated form PUT to use_event_code that sends the given code together with the
 * device UUID.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class UseCodeRequest extends BaseRequest {
	public UseCodeRequest(Account2 account, String code) {
		super(account);

		setRequestCode(19);
		setActionName("use_code");
		setMethod(HttpRequest.Method.PUT);
		setPathSuffix("use_event_code");
		setAuthEnabled(true);

		// add parameters...
		addFormParam("code", code);
		addFormParam("dev_uuid", account.getDeviceUuid());

		// use the default media type of params...
		setAction("application/x-www-form-urlencoded");
	}
}
