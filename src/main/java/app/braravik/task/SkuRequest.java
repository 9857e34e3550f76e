/*
 * Requests the SKUs for a product code and store id through a SkuPriceRequest and keeps the parsed
 * BraravikSkusJson. Step 0 sends under STATE_SENT. That case parses the reply on 20200 and
 * otherwise delays on the listed codes before parsing server messages. Every path returns through
 * the base class's onResponse, which receives the original arguments.
 */
package app.braravik.task;

import com.galsario.braravik.json.BraravikSkusJson;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.SkuPriceRequest;

/**
 * Requests the SKUs for a product code and store id and keeps them.
 */
public class SkuRequest extends BraravikTask {
    /**
     * Step under which the reply is handled; step 0 uses this constant, so the two cannot drift
     * apart.
     */
    private static final int STATE_SENT = 1;

    /**
     * Both start null and take the constructor's arguments as given, null included.
     */
    private String storeId = null, productCode = null;
    private BraravikSkusJson skus;

    /**
     * Null until a 20200 reply is parsed, or when that reply's data was null or empty.
     */
    public BraravikSkusJson getSkus() {
        return skus;
    }

    /**
     * The arguments arrive as product code, then store id; SkuPriceRequest takes the store id
     * first. The fields are assigned in the reverse order, which has no effect.
     */
    public SkuRequest(Account2 account, String inProductCode, String inStoreId) {
        super(account);
        storeId = inStoreId;
        productCode = inProductCode;
    }

    @Override
    protected boolean onResponse(int step, HttpClientBase.ResultCode result, HttpClientBase.Response response) {
        switch (step) {
            case 0:
                sendRequest(STATE_SENT, new SkuPriceRequest(getContext(), storeId, productCode));
                break;

            case STATE_SENT: {
                if (result == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int apiErrCode = response.getResult();
                    String message = response.getMessages();
                    resetCommands(response.getCommands());
                    String data = response.getData();

                    // 20200 stores the SKUs and returns without parsing messages. The five listed
                    // codes wait two seconds, or less if interrupted, and then reach
                    // parseMessages. Other codes parse at once.
                    switch (apiErrCode) {
                        case 20200: {
                            skus = NumberAdapters.getGson().fromJson(data, BraravikSkusJson.class);
                            return super.onResponse(step, result, response);
                        }

                        case 40417:
                        case 40422:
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
