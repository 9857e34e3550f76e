package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

/**
 * Builds an authenticated POST to tags with no parameters, leaving the request code at
 * BaseRequest's default.
 */
public class TagListRequest extends BaseRequest {
	public TagListRequest(Account2 account) {
		super(account);

		setActionName("tag_list");
		setMethod(HttpRequest.Method.POST);
		setPathSuffix("tags");
		setAuthEnabled(true);


		// use the default media type of params...
		setAction("application/x-www-form-urlencoded");
	}
}
