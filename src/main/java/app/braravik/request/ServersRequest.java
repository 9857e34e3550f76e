/*
 * Builds request id 7, a GET of servers.xml whose query carries the configured username, device
 * UUID twice, client version, platform string and the given MAC address.
 */
package app.braravik.request;

import java.util.Locale;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

// Request #7

public class ServersRequest extends BaseRequest {

    public ServersRequest(final ApiConfig config, String macAddr) {
        super(config);

        setRequestId(7);
        setMethod(HttpRequest.HttpMethod.GET);
        setPath("servers.xml");

        String platform = "android/" + config.systemVersion;

        addQueryParam("name", config.username);
        addQueryParam("dev_uuid", config.uuid);
        addQueryParam("uuid", config.uuid);
        addQueryParam("version", config.clientVersion);
        addQueryParam("platform", platform);
        addQueryParam("macaddr", macAddr);

        // Formatting 0 with Locale.US always yields "0x0", independent of the device's default
        // locale.
        addQueryParam("enc", String.format(Locale.US,"0x%X", 0));  // no encryptions
    }
}
