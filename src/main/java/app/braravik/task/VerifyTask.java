/*
 * Runs one sign-in request with the flag false and keeps the parsed verify data. Token 0 sends the
 * SigninRequest, and a 20200 or 31301 reply is parsed with the shared Gson into verifyJson for
 * getVerifyJson. Any other code leaves verifyJson as it was and has its messages parsed, after a
 * 2000 ms pause for the listed codes.
 */
package app.braravik.task;

import com.google.gson.Gson;
import com.galsario.braravik.json.BraravikVerifyJson;

import java.net.HttpURLConnection;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.SigninRequest;

public class VerifyTask extends BraravikTask {
    private static final int STEP_START = 1;

    private BraravikVerifyJson verifyJson;

    public VerifyTask(Account2 context) {
        super(context);
    }

    public BraravikVerifyJson getVerifyJson() {
        // Returns null until a 20200 or 31301 reply has been parsed.
        return verifyJson;
    }

    @Override
    protected boolean onResponse(int token, HttpClientBase.ResultCode resultCode, HttpClientBase.Response response) {
        switch (token) {
            case 0: {
                // Sends false, whereas UserVerifyTask always sends true.
                sendRequest(STEP_START, new SigninRequest(getContext(), false));
                break;
            }
            case STEP_START: {
                // Transport failures and non-200 replies skip parsing and go straight to the base
                // class.
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                    int braravikCode = response.getResult();
                    String errJsonStr = response.getMessages();

                    resetCommands(response.getCommands());

                    final String dataJsonStr = response.getData();

                    final Gson gson = NumberAdapters.getGson();
                    switch (braravikCode) {
                        case 20200: {
                            // Both 20200 and 31301 store the parsed object, so callers get data
                            // for either code.
                            verifyJson = gson.fromJson(dataJsonStr, BraravikVerifyJson.class);
                            verifyJson.getNotifications();
                            return super.onResponse(token, resultCode, response);
                        }
                        case 31301: {
                            verifyJson = gson.fromJson(dataJsonStr, BraravikVerifyJson.class);
                            verifyJson.getXauth();
                            return super.onResponse(token, resultCode, response);
                        }
                        case 40402:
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
                        default: {
                            break;
                        }
                    }
                    // Reached by codes other than 20200 and 31301.
                    parseMessages(errJsonStr);
                }
                break;
            }
        }
        return super.onResponse(token, resultCode, response);
    }
}
