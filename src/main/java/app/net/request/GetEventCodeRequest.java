/*
 * Builds an authenticated form POST to get_event_code that sends the event id and the device UUID.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class GetEventCodeRequest extends BaseRequest {
	public GetEventCodeRequest(Account2 account, int event) {
		super(account);

		setRequestCode(18);
		setActionName("get_code");
		setMethod(HttpRequest.Method.POST);
		setPathSuffix("get_event_code");
		setAuthEnabled(true);

		// add parameters...
		addFormParam("event_id", Integer.toString(event));
		addFormParam("dev_uuid", account.getDeviceUuid());

		// use the default media type of params...
		setAction("application/x-www-form-urlencoded");
	}
}
