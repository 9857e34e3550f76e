package app.braravik.request2;

import android.text.TextUtils;

import com.galsario.remote.braravik2.xml.BraravikErrors;
import com.galsario.remote.braravik2.xml.BraravikServerXML;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import app.braravik.config.ApiConfig;
import app.braravik.request.GroupRequest;
import app.http.HttpClient;

/**
 * Fetches the group for serverUrl with one GroupRequest sent as id 1; getServer() stays null until
 * a 200 body parses.
 */
public class ServerTask extends ApiTask {
    private final String serverUrl;
    private BraravikServerXML server;

    public ServerTask(ApiConfig config, String serverUrl) {
        super(config);
        this.serverUrl = serverUrl;
    }

    @Override
    protected boolean handleEvent(int requestId, HttpClient.ResultCode resultCode, final HttpClient.HttpResponse response) {
        switch (requestId) {
            case 0:
                sendRequest(1, new GroupRequest(getConfig(), serverUrl));
                break;
            case 1:
                List<String> messages = new ArrayList<String>();
                if (HttpClient.ResultCode.HTTP_RESULT_SUCC == resultCode) {
                    Serializer serializer = new Persister();
                    switch (response.getStatusCode()) {
                        case 200:
                            try {
                                // A parse failure is only logged. No message is added and the base
                                // still reports CODE_OK, so check getServer() for null.
                                server = serializer.read(BraravikServerXML.class,response.getBody(), false);
                            } catch (Exception e) {
                                LOG.error("Exception\n", e);
                            }
                            break;
                        case 401: // failed
                        case 417:
                        case 403:
                        case 404:
                            // For these statuses the listener is notified two seconds later, after
                            // the error body is read.
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            // fall through to collect the error messages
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

    public BraravikServerXML getServer() {
        return server;
    }
}
