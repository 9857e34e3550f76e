/*
 * Requests a service token in one step. STEP_START sends a ServiceCreateRequest built from the
 * constructor's id, mode, version and token, and the STATE_FETCH reply replaces the stored token.
 * A 200 reply supplies the token from a service body and a 416 reply the first suggested token.
 * getToken2 returns the value held after that step.
 */
package app.braravik.request2;

import app.braravik.config.ApiConfig;
import app.http.HttpClient;
import app.braravik.request.ServiceCreateRequest;

import com.galsario.remote.braravik2.xml.BraravikServiceSuggestionXML;
import com.galsario.remote.braravik2.xml.BraravikServiceXML;

import java.net.HttpURLConnection;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ServiceTokenTask extends ApiTask {

    private static final int STATE_FETCH = 1;

    private int serviceId;
    private int mode;
    private int version;
    /**
     * Holds the token passed in until a successful transport reply replaces it.
     */
    private String token;

    public ServiceTokenTask(ApiConfig config, int serviceId, int mode, int version, String token) {
        super(config);

        this.serviceId = serviceId;
        this.mode = mode;
        this.version = version;
        this.token=token;
    }

    @Override
    protected boolean handleEvent(int state, HttpClient.ResultCode code, HttpClient.HttpResponse response) {
        switch (state) {
            case STEP_START:
                sendRequest(STATE_FETCH,new ServiceCreateRequest(getConfig(), serviceId, mode, version, token));
                break;
            case STATE_FETCH:{
                if (code== HttpClient.ResultCode.HTTP_RESULT_SUCC) {
                    Serializer serializer=new Persister();
                    // Stays null unless a 200 or 416 body is parsed, so any other status, or a
                    // parse failure, leads to a null token.
                    String result=null;
                    final int statusCode=response.getStatusCode();
                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            try {
                                BraravikServiceXML body = serializer.read(BraravikServiceXML.class, response.getBody(), false);
                                result = body.getToken();
                            } catch (Exception e) {
                                LOG.error("Exception\n", e);
                            }
                            break;
                        case 416: {
                            try {
                                BraravikServiceSuggestionXML body = serializer.read(BraravikServiceSuggestionXML.class, response.getBody(), false);
                                // Only the first suggestion is taken. An empty list throws here,
                                // the exception is logged, and result stays null.
                                result = body.getToken().get(0);
                            } catch (Exception e) {
                                LOG.error("Exception\n", e);
                            }
                            break;
                        }
                    }
                    // Runs for every successful transport result, so a 500 reply, for example,
                    // clears the token passed in; a failed transport leaves it unchanged.
                    token=result;
                }
                break;
            }
        }
        return super.handleEvent(state, code, response);
    }

    // created token
    public String getToken2() {
        return token;
    }
}
