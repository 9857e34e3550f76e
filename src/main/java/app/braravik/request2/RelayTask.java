package app.braravik.request2;

import com.galsario.remote.braravik2.xml.BraravikRelayXML;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import app.braravik.config.ApiConfig;
import app.braravik.request.RelayRequest;
import app.http.HttpClient;

/**
 * Fetches one relay. Only a 200 reply is parsed, and this task never records error messages.
 */
public class RelayTask extends ApiTask {

    private BraravikRelayXML relay;

    public RelayTask(ApiConfig config) {
        super(config);
    }

    @Override
    protected boolean handleEvent(int requestId, HttpClient.ResultCode resultCode, final HttpClient.HttpResponse response) {
        switch (requestId) {
            case 0:
                sendRequest(1, new RelayRequest(getConfig()));
                break;
            case 1:
                if (HttpClient.ResultCode.HTTP_RESULT_SUCC == resultCode && 200 == response.getStatusCode()) {
                    Serializer serializer = new Persister();
                    try {
                        // On a parse failure relay keeps its earlier value, null on a fresh task,
                        // while the result code is still CODE_OK.
                        relay = serializer.read(BraravikRelayXML.class,response.getBody(), false);
                    } catch (Exception e) {
                        LOG.error("Exception\n", e);
                    }
                }
                break;
        }

        return super.handleEvent(requestId, resultCode, response);
    }

    public BraravikRelayXML getRelay() {
        return relay;
    }
}
