package app.braravik.request2;

import android.text.TextUtils;

import com.galsario.remote.braravik2.xml.BraravikErrors;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import app.braravik.config.ApiConfig;
import app.braravik.request.ActivateRequest;
import app.http.HttpClient;

/**
 * Signs in with one ActivateRequest sent as id 1; isAccepted() is true only after a 200 reply.
 */
public class SignInTask extends ApiTask {
    private final String account;
    private final String password;
    private boolean accepted = false;

    public SignInTask(ApiConfig config, String account, String password) {
        super(config);
        this.account = account;
        this.password = password;
    }

    @Override
    protected boolean handleEvent(int requestId, HttpClient.ResultCode resultCode, final HttpClient.HttpResponse response) {
        switch (requestId) {
            case 0:
                // Event 0 comes from start() with a null response; it only issues request 1.
                sendRequest(1, new ActivateRequest(getConfig(), account, password));
                break;
            case 1:
                List<String> messages = new ArrayList();
                if (HttpClient.ResultCode.HTTP_RESULT_SUCC == resultCode) {
                    Serializer serializer = new Persister();
                    switch (response.getStatusCode()) {
                        case 200:
                            accepted = true;
                            break;
                        // 202 only clears accepted; no error body is read, and the base still
                        // reports CODE_FAILED for it.
                        case 202:
                            accepted = false;
                            break;
                        case 401: // failed
                        case 417:
                        case 403:
                        case 404:
                            try {
                                // Holds whichever thread delivers the callback for two seconds
                                // before the error body is read and the listener is notified.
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

                // Only a non-empty list replaces earlier messages, so a reply that yields none
                // leaves the previous ones in place.
                if (!messages.isEmpty()) {
                    this.setErrorMessages(messages);
                }
                break;
        }

        return super.handleEvent(requestId, resultCode, response);
    }

    public boolean isAccepted() {
        return accepted;
    }
}
