/*
 * Requests the feature list from the server with a FeatureListRequest and keeps the parsed
 * BraravikFeaturesJson. Step 0 sends under STATE_SENT. That case reads the reply only on transport
 * success with HTTP 200, and control always returns through the base class's onResponse.
 */
package app.braravik.task;

import com.galsario.braravik.json.BraravikFeaturesJson;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.FeatureListRequest;

/**
 * Requests the feature list from the server and keeps it.
 */
public class FeaturesRequest extends BraravikTask {
    /**
     * Step under which the reply is handled; step 0 passes this constant rather than a literal.
     */
    private static final int STATE_SENT = 1;
    private BraravikFeaturesJson features;

    /**
     * Null until a 20200 reply is parsed, or if its data was null or empty.
     */
    public BraravikFeaturesJson getFeatures() {
        return features;
    }

    public FeaturesRequest(Account2 account) {
        super(account);
    }

    @Override
    protected boolean onResponse(int step, HttpClientBase.ResultCode result, HttpClientBase.Response response) {
        switch (step) {
            case 0:
                sendRequest(STATE_SENT, new FeatureListRequest(getContext()));
                break;

            case STATE_SENT: {
                if (result == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int apiErrCode = response.getResult();
                    String message = response.getMessages();
                    resetCommands(response.getCommands());
                    String data = response.getData();

                    // 20200 stores the features and returns without parsing messages. 40417,
                    // 41401, 41403 and 41404 wait two seconds first, and other codes parse
                    // messages at once.
                    switch (apiErrCode) {
                        case 20200: {
                            features = NumberAdapters.getGson().fromJson(data, BraravikFeaturesJson.class);
                            return super.onResponse(step, result, response);
                        }

                        case 40417:
                        case 41401:
                        case 41403:
                        case 41404: {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            break;
                        }
                    }

                    parseMessages(message);
                }

                break;
            }
        }

        return super.onResponse(step, result, response);
    }
}
