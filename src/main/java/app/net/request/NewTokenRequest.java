/*
 * Builds an authenticated form POST to service that registers a push token, sending category,
 * mode, kind, device UUID and status as decimal text.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class NewTokenRequest extends BaseRequest {
	public NewTokenRequest(Account2 account, int category, int mode, int gcmKind, int pushStatus, String pushRegid) {
		super(account);

		setRequestCode(33);
		setActionName("new_token");
		setMethod(HttpRequest.Method.POST);
		setPathSuffix("service");
		setAuthEnabled(true);

		// add parameters...
		addFormParam("category", String.valueOf(category));
		addFormParam("mode", String.valueOf(mode));
		addFormParam("kind", String.valueOf(gcmKind));
		// A null registration id leaves out only the token field; all other fields are still sent.
		if (pushRegid != null) {
			addFormParam("token", pushRegid);
		}
		addFormParam("dev_uuid", account.getDeviceUuid());
		addFormParam("status", String.valueOf(pushStatus));

		// use the default media type of params...
		setAction("application/x-www-form-urlencoded");
	}
}
