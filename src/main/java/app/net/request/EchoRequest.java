/*
 * Builds an unauthenticated GET whose path echo/<name> carries the caller's name, percent-encoded
 * into one segment with spaces as %20.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class EchoRequest extends BaseRequest {
	public EchoRequest(Account2 account, String name) {
		super(account);

		setRequestCode(21);
		setActionName("echo");
		setMethod(HttpRequest.Method.GET);
		setAuthEnabled(false);


		try {
			String urlEncode = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
			setPathSuffix(String.format(Locale.US, "echo/%s", urlEncode));
		} catch (UnsupportedEncodingException e) {
			log.error("Exception\n", e);
		} catch (Exception e) {
			log.error("Exception\n", e);
		}


		// use the default media type of params...
		setAction("application/x-www-form-urlencoded");
	}
}
