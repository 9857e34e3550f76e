package app.braravik.request2;

import com.galsario.remote.braravik2.xml.BraravikRelaysXML;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import app.braravik.config.ApiConfig;
import app.braravik.request.RelaySourceRequest;
import app.http.HttpClient;

/**
 * Fetches relay sources for the token. Only a 200 reply is parsed, and this task never records
 * error messages.
 */
public class RelaysTask extends ApiTask {

    private final String token;
    private BraravikRelaysXML relays;

    public RelaysTask(ApiConfig config, String token) {
        super(config);
        this.token = token;
    }

    @Override
    protected boolean handleEvent(int requestId, HttpClient.ResultCode resultCode, final HttpClient.HttpResponse response) {
        switch (requestId) {
            case 0:
                sendRequest(1, new RelaySourceRequest(getConfig(), this.token));
                break;
            case 1:
                if (HttpClient.ResultCode.HTTP_RESULT_SUCC == resultCode && 200 == response.getStatusCode()) {
                    Serializer serializer = new Persister();
                    try {
                        // On a parse failure relays keeps its earlier value, null on a fresh task,
                        // while the result code is still CODE_OK.
                        relays = serializer.read(BraravikRelaysXML.class,response.getBody(), false);
                    } catch (Exception e) {
                        LOG.error("Exception\n", e);
                    }
                }
                break;
        }

        return super.handleEvent(requestId, resultCode, response);
    }

    public BraravikRelaysXML getRelays() {
        return relays;
    }
}
