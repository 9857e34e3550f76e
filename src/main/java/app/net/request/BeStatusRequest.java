/*
 * Builds an unauthenticated GET for a status XML document whose path is keyed by the account's
 * product name and the device's default locale. The request goes to a fixed base URL unless the
 * system property overrides it, and every setting is applied in the constructor.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;

public class BeStatusRequest extends BaseRequest {
    private static final String BASE_URL = "http://be-status.service.example/";


    public BeStatusRequest(Account2 account) {
        super(account);

        setRequestCode(100);


        String lang = account.getProductName().toLowerCase(Locale.US);
        // Locale.toString separates parts with underscores, so en_US becomes en-US in the path.
        String lc = Locale.getDefault().toString().replace('_', '-');


        try {
            // The system property braravik.bestatus.url points the status query at another host.
            setUri(new URI(System.getProperty("braravik.bestatus.url", BASE_URL)));
        } catch (URISyntaxException e) {
            log.error("Exception\n", e);
        }
        setMethod(HttpRequest.Method.GET);
        setAuthEnabled(false);

        try {
            // URLEncoder writes spaces as '+', which a path segment would keep literally, so they
            // are rewritten to %20; a literal '+' in the input is already %2B.
            String langEncode = URLEncoder.encode(lang, "UTF-8").replace("+", "%20");
            String lcEncode = URLEncoder.encode(lc, "UTF-8").replace("+", "%20");

            setPathSuffix(
                    String.format("be-status/%s/%s/be-status.xml", langEncode, lcEncode));
        } catch (UnsupportedEncodingException e) {
            log.error("Exception\n", e);
        } catch (Exception e) {
            log.error("Exception\n", e);
        }
    }
}
