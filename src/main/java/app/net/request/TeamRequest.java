/*
 * Builds an authenticated GET for teams. A non-empty GUID requests team/<guid>, while a null or
 * empty GUID requests the plain team path.
 */
package app.net.request;

import android.text.TextUtils;

import braravik.core.Account2;
import braravik.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class TeamRequest extends BaseRequest {
	public TeamRequest(Account2 account, String guid) {
		super(account);

		setRequestCode(38);
		setActionName("team");
		setMethod(HttpRequest.Method.GET);

		// get specific team's detail
        if(!TextUtils.isEmpty(guid)) {
            try {
				// url encode
                String urlEncode = URLEncoder.encode(guid, "UTF-8").replace("+", "%20");
				setPathSuffix(String.format(Locale.US, "team/%s", urlEncode));
            } catch (UnsupportedEncodingException e) {
                log.error("Exception\n", e);
            } catch (Exception e) {
                log.error("Exception\n", e);
            }
        }
		// get my all team
        else {
            setPathSuffix("team");
        }

		setAuthEnabled(true);

		// use the default media type of params...
		setAction("application/x-www-form-urlencoded");
	}
}
