/*
 * Builds an unauthenticated form PUT to use_activation_code that sends the given code with the
 * device UUID, under request code 19.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class UseKeyRequest extends BaseRequest {
	public UseKeyRequest(Account2 account, String code) {
		super(account);

		setRequestCode(19);
		setActionName("use_key");
		setMethod(HttpRequest.Method.PUT);
		setPathSuffix("use_activation_code");
		setAuthEnabled(false);

		// add parameters...
		addFormParam("code", code);
		addFormParam("dev_uuid", account.getDeviceUuid());

		// use the default media type of params...
		setAction("application/x-www-form-urlencoded");
	}
}
