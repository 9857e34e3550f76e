/*
 * Sends a single WolRequest for deviceName and turns its reply into error messages. The collected
 * list goes to setErrorMessages only when it is non-empty, and every event still goes to the base
 * handleEvent.
 */
package app.braravik.request2;

import android.text.TextUtils;

import app.braravik.config.ApiConfig;
import app.http.HttpClient;
import app.braravik.request.WolRequest;

import com.galsario.remote.braravik2.xml.BraravikErrors;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusTask extends ApiTask {

    private static final Logger LOG4 = LoggerFactory.getLogger("ST-Braravik");

    /**
     * Device name sent with the request, fixed at construction.
     */
    private final String deviceName;

    public StatusTask(ApiConfig config, String deviceName) {
        super(config);
        this.deviceName=deviceName;
    }


    @Override
    protected boolean handleEvent(int state, HttpClient.ResultCode code, HttpClient.HttpResponse response) {
        switch (state) {
            case STEP_START: {
                sendRequest(STEP_END,new WolRequest(getConfig(), deviceName));
                break;
            }
            case STEP_END: {
                List<String> errorMessages = new ArrayList<>();
                // Only a successful transport result carries a status code to switch on.
                if (HttpClient.ResultCode.HTTP_RESULT_SUCC==code) {
                    Serializer serializer=new Persister();
                    final int statusCode=response.getStatusCode();
                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            break;
                        // Any status other than 200 collects messages right away, with no pause as
                        // in the other tasks. The non-strict BraravikErrors parse comes first, then
                        // the response message. Parse failures are only logged.
                        default:
                            try {
                                String bodyString=response.getBody();
                                if (bodyString!=null) {
                                    BraravikErrors body = serializer.read(BraravikErrors.class, bodyString, false);
                                    errorMessages.addAll(body.getErrorMsg());
                                }
                            } catch (Exception e) {
                                LOG4.error("Exception\n", e);
                            }
                            if (!TextUtils.isEmpty(response.getMessage())) {
                                errorMessages.add(response.getMessage());
                            }
                            break;
                    }
                } else {
                    // On a timeout or other failed transport, only the response message is kept,
                    // and only if it is non-empty.
                    if (!TextUtils.isEmpty(response.getMessage())) {
                        errorMessages.add(response.getMessage());
                    }
                }

                // An empty list, as after a 200 reply, skips setErrorMessages entirely.
                if (!errorMessages.isEmpty()) {
                    setErrorMessages(errorMessages);
                }
                break;
            }
        }

        // The base handler decides the return value for both steps.
        return super.handleEvent(state, code, response);
    }


}
