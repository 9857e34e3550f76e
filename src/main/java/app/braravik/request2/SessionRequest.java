/*
 * Performs a single InitPasswordRequest with the account, secret, app key and refresh flag, then
 * turns the reply into error messages and a result code. A 200 reply adds no messages. 401, 417,
 * 403 and 404 pause two seconds before the same error collection as any other status, and
 * transport failures keep only the response message. toResultCode remaps 406 and 423 on top of the
 * base mapping.
 */
package app.braravik.request2;

import android.text.TextUtils;

import app.braravik.config.ApiConfig;
import app.http.HttpClient;
import app.braravik.request.InitPasswordRequest;

import com.galsario.remote.braravik2.xml.BraravikErrors;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionRequest extends ApiTask {

    private static final Logger LOG2 = LoggerFactory.getLogger("ST-Braravik");

    /**
     * LoginTask also uses 15 for RESULT_RETRY, but there 16 means RESULT_RETRY_ALT, so the same
     * number means different things in the two tasks.
     */
    public static final int RESULT_RETRY = 15;
    public static final int RESULT_LOCKED = 16;


    private final String account;
    private final String secret;
    private final String appKey;

    /**
     * Passed straight into InitPasswordRequest; this class reads it nowhere else.
     */
    private final boolean forceRefresh;

    public SessionRequest(ApiConfig config, String account, String secret, String appKey, boolean forceRefresh) {
        super(config);
        this.account = account;
        this.secret = secret;
        this.appKey = appKey;
        this.forceRefresh = forceRefresh;
    }

    @Override
    protected boolean handleEvent(int state, HttpClient.ResultCode code, HttpClient.HttpResponse response) {
        switch (state) {
            case STEP_START:

                // next step
                sendRequest(STEP_END, new InitPasswordRequest(getConfig(), account, secret, appKey, forceRefresh));
                break;
            // This case has no break, but as the last case it simply leaves the switch.
            case STEP_END:
                List<String> errorMessages = new ArrayList<>();
                if (HttpClient.ResultCode.HTTP_RESULT_SUCC == code) {
                    Serializer serializer = new Persister();
                    final int statusCode = response.getStatusCode();
                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            break;
                        // These statuses sleep for two seconds and then fall through into default.
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case 417:
                        case HttpURLConnection.HTTP_FORBIDDEN:
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                                // Keeps the interrupt status set; the sleep ends early but message
                                // collection still runs.
                                Thread.currentThread().interrupt();
                            }
                        default:
                            try {
                                String bodyString = response.getBody();
                                if (bodyString != null) {
                                    // The read is non-strict, so elements that BraravikErrors does
                                    // not map are ignored. A parse failure is only logged. Body
                                    // messages are added before the response message.
                                    BraravikErrors body = serializer.read(BraravikErrors.class, bodyString, false);
                                    errorMessages.addAll(body.getErrorMsg());
                                }
                            } catch (Exception e) {
                                LOG2.error("Exception\n", e);
                            }

                            if (!TextUtils.isEmpty(response.getMessage())) {
                                errorMessages.add(response.getMessage());
                            }
                            break;
                    }
                } else {
                    // A failed transport has no status code, so only the transport message is
                    // recorded.
                    if (!TextUtils.isEmpty(response.getMessage())) {
                        errorMessages.add(response.getMessage());
                    }
                }

                // Called only for a non-empty list, which a 200 reply never produces.
                if (!errorMessages.isEmpty()) {
                    setErrorMessages(errorMessages);
                }
        }

        return super.handleEvent(state, code, response);
    }

    @Override
    protected int toResultCode(HttpClient.ResultCode code, HttpClient.HttpResponse response) {
        // Statuses other than 406 and 423 keep the base result. For example, a 423 reply yields
        // RESULT_LOCKED (16) whatever the base returned.
        int resultCode = super.toResultCode(code, response);
        final int statusCode = response.getStatusCode();
        switch (statusCode) {
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                resultCode = RESULT_RETRY;
                break;
            case 423:
                resultCode = RESULT_LOCKED;
                break;
        }
        return resultCode;
    }
}
