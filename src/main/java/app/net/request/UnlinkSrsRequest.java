/*
 * Builds a DELETE whose target device UUID travels in the path as "unlink_srs/<uuid>" rather than
 * in form fields. The UUID is URL-encoded with spaces as %20, and the auth headers come only from
 * the base constructor's default.
 */
package app.net.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class UnlinkSrsRequest extends BaseRequest {

    public UnlinkSrsRequest(Account2 account, String srsDevUuid) {
        super(account);
        setRequestCode(ACTION_UNLINK_SRS);
        setActionName("unlink_srs");
        setMethod(HttpRequest.Method.DELETE);
        try {
            // A null UUID throws here; the error is logged and setPathSuffix is skipped.
            String encoded = URLEncoder.encode(srsDevUuid, "UTF-8");
            // use percent-encoding for spaces instead of plus (+) sign
            encoded = encoded.replace("+", "%20");
            setPathSuffix(String.format(Locale.US, "unlink_srs/%s", encoded));
        } catch (UnsupportedEncodingException e) {
            log.error("Exception\n", e);
        } catch (Exception e) {
            log.error("Exception\n", e);
        }
        setAction("application/x-www-form-urlencoded");
    }
}
