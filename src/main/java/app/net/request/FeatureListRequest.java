/*
 * Builds a GET for the features path under request code 10, with no parameters and authentication
 * left at BaseRequest's default.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class FeatureListRequest extends BaseRequest {
	public FeatureListRequest(Account2 account) {
		super(account);

		setRequestCode(10);
		setActionName("feature");
		setMethod(HttpRequest.Method.GET);
		setPathSuffix("features");


		// use the default media type of params...
		setAction("application/x-www-form-urlencoded");
	}
}
