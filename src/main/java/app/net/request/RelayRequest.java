package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Builds an authenticated GET for relay information about one target, which is identified by a
 * GUID encoded into the path. Which path branch is used depends on the account's server kind.
 */
public class RelayRequest extends BaseRequest {
    public RelayRequest(Account2 account, String strGuid) {
        super(account);

        setRequestCode(9);
        setActionName("relay_client");
        setMethod(HttpRequest.Method.GET);
        setAuthEnabled(true);


        try {
            String uriEncode = URLEncoder.encode(strGuid, "UTF-8").replace("+", "%20");
            // The match ignores case against the enum constant's name, so smx or SMX picks
            // relay/smc/<guid>, and any other value, null included, picks relay/srs/<guid>.
            if (Account2.ServerKind.SMX.name().equalsIgnoreCase(account.getServerKind())) {
                setPathSuffix(String.format(Locale.US, "relay/smc/%s", uriEncode));
            } else {
                setPathSuffix(String.format(Locale.US, "relay/srs/%s", uriEncode));
            }
        } catch (UnsupportedEncodingException e) {
            log.error("Exception\n", e);
        } catch (Exception e) {
            log.error("Exception\n", e);
        }


        // use the default media type of params...
        setAction("application/x-www-form-urlencoded");
    }
}
