package app.braravik.request2;

import android.text.TextUtils;

import com.galsario.remote.braravik2.xml.BraravikErrors;
import com.galsario.remote.braravik2.xml.BraravikStreamersXML;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import app.braravik.config.ApiConfig;
import app.braravik.request.ServersRequest;
import app.http.HttpClient;

/**
 * Fetches streamers for the token with one ServersRequest sent as id 1.
 */
public class StreamersTask extends ApiTask {

    private final String token;
    private BraravikStreamersXML streamers;

    public StreamersTask(ApiConfig config, String token) {
        super(config);
        this.token = token;
    }

    @Override
    protected boolean handleEvent(int requestId, HttpClient.ResultCode resultCode, final HttpClient.HttpResponse response) {
        switch (requestId) {
            case 0:
                sendRequest(1, new ServersRequest(getConfig(), this.token));
                break;
            case 1:
                List<String> messages = new ArrayList<String>();
                if (HttpClient.ResultCode.HTTP_RESULT_SUCC == resultCode) {
                    Serializer serializer = new Persister();
                    // Auth failures here get no two-second delay; every status other than 200 goes
                    // straight to error collection.
                    switch (response.getStatusCode()) {
                        case 200:
                            try {
                                // A parse failure is only logged and the base still reports
                                // CODE_OK, so check getStreamers() for null.
                                streamers = serializer.read(BraravikStreamersXML.class,response.getBody(), false);
                            } catch (Exception e) {
                                LOG.error("Exception\n", e);
                            }
                            break;
                        default:
                            try {
                                String responseBody = response.getBody();
                                if (responseBody != null) {
                                    BraravikErrors error = serializer.read(BraravikErrors.class, responseBody, false);
                                    messages.addAll(error.getErrorMsg());
                                }
                            } catch (Exception e) {
                                LOG.error("Exception\n", e);
                            }

                            if (!TextUtils.isEmpty(response.getMessage())) {
                                messages.add(response.getMessage());
                            }
                            break;
                    }

                } else if (!TextUtils.isEmpty(response.getMessage())) {
                    messages.add(response.getMessage());
                }

                // Only a non-empty list replaces earlier messages.
                if (!messages.isEmpty()) {
                    this.setErrorMessages(messages);
                }
                break;
        }

        return super.handleEvent(requestId, resultCode, response);
    }

    public BraravikStreamersXML getStreamers() {
        return streamers;
    }
}
