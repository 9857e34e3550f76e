package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * To get details for a specific SRS
 *
 */
public class SrsDetailsRequest extends BaseRequest {
	public SrsDetailsRequest(Account2 account, String guid) {
		super(account);

		setRequestCode(39);
		setActionName("srs_details");
		setMethod(HttpRequest.Method.GET);
		setAuthEnabled(true);

		try {
			// url encode
			String urlEncode = URLEncoder.encode(guid, "UTF-8").replace("+", "%20");
			// The guid is one path segment with spaces as %20. If encoding throws, for example on
			// a null guid, the suffix is never set.
			setPathSuffix(String.format(Locale.US, "servers/%s", urlEncode));
		} catch (UnsupportedEncodingException e) {
			log.error("Exception\n", e);
		} catch (Exception e) {
			log.error("Exception\n", e);
		}

		// use the default media type of params...
		setAction("application/x-www-form-urlencoded");
	}
}
