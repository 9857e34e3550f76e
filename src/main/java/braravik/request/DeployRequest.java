/*
 * Builds the authenticated GET deploy request (code 37) to deploy/<id>. The id is URL-encoded as
 * UTF-8 and each "+" becomes "%20", so "a b/c" gives "deploy/a%20b%2Fc"; if encoding throws, for
 * example on a null id, the error is logged and no path suffix is set.
 */
package braravik.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;
import app.net.request.BaseRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class DeployRequest extends BaseRequest {
    public DeployRequest(Account2 account, String id) {
        super(account);
        setRequestCode(37);
        setActionName("deploy");
        setMethod(HttpRequest.Method.GET);
        setAuthEnabled(true);
        try {
            String targetid = URLEncoder.encode(id,"UTF-8");
            targetid = targetid.replace("+","%20");
            setPathSuffix(String.format(Locale.US,"deploy/%s", targetid));
        } catch (UnsupportedEncodingException e) {
            log.error("Exception\n", e);
        } catch (Exception e) {
            log.error("Exception\n", e);
        }
        setAction("application/x-www-form-urlencoded");
    }
}
