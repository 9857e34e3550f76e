/*
 * Builds request id 100, an authenticated GET of a status document whose path depends on the
 * configured region and the JVM default locale, sent to a separate base URI.
 */
package app.braravik.request;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

// Request #100

public class BeStatusRequest extends BaseRequest {

    private static final String beStatusUrl = "http://be-status.vendor.example/";

    public BeStatusRequest(final ApiConfig config) {
        super(config);

        setRequestId(100);

        // For region "US" and default locale en_US, the path becomes
        // be-status/us/en-US/be-status.xml.
        String loc = config.region.toLowerCase();
        String lang = Locale.getDefault().toString().replace('_', '-');

        try {
            // The system property braravik.bestatus.url points the status query at another host.
            setUri(new URI(System.getProperty("braravik.bestatus.url", beStatusUrl)));
        } catch (URISyntaxException e) {
            // A malformed URI from the system property fails construction with an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
        setPath(String.format("be-status/%s/%s/be-status.xml", loc, lang));
        setMethod(HttpRequest.HttpMethod.GET);
        setAuthenticated(true);
    }
}
