/*
 * Loads the details of one server with a single request. Token 0 sends an SrsDetailsRequest for
 * serverId, and a 20200 reply is parsed with the shared Gson into serverDetailJson for
 * getServerDetail. Any other code has its messages parsed, after a 2000 ms pause for the listed
 * codes.
 */
package app.braravik.task;

import com.galsario.braravik.json.BraravikServerDetailJson;

import java.net.HttpURLConnection;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.SrsDetailsRequest;

public class ServerDetailTask extends BraravikTask {
    private static final int STEP_LOAD = 1;
    private BraravikServerDetailJson serverDetailJson;
    /**
     * Sent unchanged in the SrsDetailsRequest.
     */
    private String serverId;

    public ServerDetailTask(Account2 context, String serverId2) {
        super(context);
        this.serverId = serverId2;
    }

    public BraravikServerDetailJson getServerDetail() {
        // Returns null until a 20200 reply has been parsed.
        return serverDetailJson;
    }

    @Override
    protected boolean onResponse(int token, HttpClientBase.ResultCode resultCode, HttpClientBase.Response response) {
        switch (token) {
            case 0: {
                sendRequest(STEP_LOAD, new SrsDetailsRequest(getContext(), serverId));
                break;
            }
            case STEP_LOAD: {
                // Transport failures and non-200 statuses skip parsing and go straight to the base
                // call.
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                    int braravikCode = response.getResult();
                    String errJsonStr = response.getMessages();

                    resetCommands(response.getCommands());

                    final String dataJsonStr = response.getData();

                    switch (braravikCode) {
                        case 20200: {
                            serverDetailJson = NumberAdapters.getGson().fromJson(dataJsonStr, BraravikServerDetailJson.class);
                            return super.onResponse(token, resultCode, response);
                        }
                        // This pause list includes 40416 but not 40402.
                        case 40416:
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404: {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag so code further up can still see it.
                                Thread.currentThread().interrupt();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Reached by every code except 20200.
                    parseMessages(errJsonStr);
                }
                break;
            }
        }
        return super.onResponse(token, resultCode, response);
    }
}
