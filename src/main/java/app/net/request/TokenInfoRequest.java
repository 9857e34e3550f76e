/*
 * Builds a GET for one token at "service/<token>", putting the token into the path
 * percent-encoded. The longer constructors chain to the two-argument one and then add query
 * parameters: the category form also sends the account's own device UUID, and multi_session is
 * added only when it is non-null.
 */
package app.net.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class TokenInfoRequest extends BaseRequest {

    public TokenInfoRequest(Account2 account, String token) {
        super(account);
        setRequestCode(ACTION_TOKEN_INFO);
        setActionName("token_info");

        try {
            // Example: "a b/c" becomes "a+b%2Fc" from URLEncoder and then "a%20b%2Fc"; a null
            // token throws here, the error is logged and setPathSuffix is skipped.
            String encoded = URLEncoder.encode(token, "UTF-8");
            // use percent-encoding for spaces instead of plus (+) sign
            encoded = encoded.replace("+", "%20");
            setPathSuffix(String.format(Locale.US, "service/%s", encoded));
        } catch (UnsupportedEncodingException e) {
            log.error("Exception\n", e);
        } catch (Exception e) {
            log.error("Exception\n", e);
        }

        setMethod(HttpRequest.Method.GET);
        setAuthEnabled(true);
        setAction("application/x-www-form-urlencoded");
    }

    public TokenInfoRequest(Account2 account, String token, Integer category) {
        this(account, token, category, null);
    }

    public TokenInfoRequest(Account2 account, String token, Integer category, String multiSession) {
        this(account, token);
        // dev_uuid is sent only together with category, never on its own.
        if (category != null) {
            addQueryParam("category", category.toString());
            addQueryParam("dev_uuid", account.getDevUuid());
        }
        if (multiSession != null) {
            addQueryParam("multi_session", multiSession);
        }
    }
}
