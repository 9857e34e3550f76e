/*
 * Fetches relay information for one key with a single request. Token 0 sends a RelayRequest, and
 * the reply case parses a 20200 data block into relayInfoJson, which getRelayInfo unwraps. Other
 * codes have their messages parsed, some after a two-second pause, and mapHttpToState turns two of
 * them into state 4.
 */
package app.braravik.task;

import com.google.gson.Gson;
import com.galsario.braravik.json.BraravikRelayInfoJson;

import java.net.HttpURLConnection;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.RelayRequest;

public class RelayInfoTask extends BraravikTask {
    private BraravikRelayInfoJson relayInfoJson;
    /**
     * Sent unchanged in the RelayRequest.
     */
    private String relayKey;

    public RelayInfoTask(Account2 context, String key) {
        super(context);
        this.relayKey = key;
    }

    /**
     * Returns null until a 20200 reply has been parsed.
     */
    public BraravikRelayInfoJson.BraravikRelayJson getRelayInfo() {
        return (relayInfoJson != null) ? relayInfoJson.getRelayInfo() : null;
    }

    @Override
    protected boolean onResponse(int token, HttpClientBase.ResultCode resultCode, HttpClientBase.Response response) {
        switch (token) {
            case 0: {
                sendRequest(1, new RelayRequest(getContext(), relayKey));
                break;
            }
            case 1: {
                // Transport failures and non-200 statuses skip parsing and go straight to the base
                // call.
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                    int braravikCode = response.getResult();
                    String errJsonStr = response.getMessages();
                    // Commands from this reply go through resetCommands, whereas the login chain
                    // uses parseAndAddCommand.
                    resetCommands(response.getCommands());

                    String dataJsonStr = response.getData();
                    switch (braravikCode) {
                        case 20200: {
                            Gson gson = NumberAdapters.getGson();
                            relayInfoJson = gson.fromJson(dataJsonStr, BraravikRelayInfoJson.class);
                            return super.onResponse(token, resultCode, response);
                        }
                        // These codes block for 2000 ms before parseMessages; this list also holds
                        // 41416 and 42404.
                        case 40402:
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                        case 41416:
                        case 42404: {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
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

    /**
     * Changes the state only for HTTP 200 with 40402 or 41404. For example, (200, 41404) gives 4,
     * while (404, 41404) keeps the inherited state.
     */
    @Override
    protected int mapHttpToState(int httpCode, int braravikCode) {
        int stateCode = super.mapHttpToState(httpCode, braravikCode);
        if (httpCode == HttpURLConnection.HTTP_OK && (braravikCode == 40402 || braravikCode == 41404)) {
            stateCode = 4;
        }
        return stateCode;
    }
}
