/*
 * Builds an authenticated DELETE of service/<token>, with the token percent-encoded into one path
 * segment and spaces written as %20.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * To remove service
 * 
 *
 */
public class RemoveTokenRequest extends BaseRequest {
	public RemoveTokenRequest(Account2 account, String token) {
		super(account);

		setRequestCode(36);
		setActionName("rm_token");
		setMethod(HttpRequest.Method.DELETE);

		// A null token or an encoding failure is only logged and no path suffix is set; method,
		// auth and media type are still applied.
		try {
			String escapedToken = URLEncoder.encode(token, "UTF-8").replace("+", "%20");
			setPathSuffix(String.format("service/%s", escapedToken));
		} catch (UnsupportedEncodingException e) {
            log.error("Exception\n", e);
        } catch (Exception e) {
			log.error("Exception\n", e);
        }

		setAuthEnabled(true);
		// use the default media type of params...
		setAction("application/x-www-form-urlencoded");
	}
}
