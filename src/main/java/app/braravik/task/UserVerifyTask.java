/*
 * Signs in, then sends an init-source request carrying a code and a token. Token 0 sends a
 * SigninRequest; a 20200 reply stores the user, updates the account's auth token when one is
 * given, and sends an InitSrcRequest handled by the STEP_INIT_SRC case. That last reply keeps no
 * data, and its code only decides whether messages are parsed. Other sign-in codes end the chain:
 * 31301 returns early, and the listed codes pause 2000 ms before parseMessages.
 */
package app.braravik.task;

import com.google.gson.Gson;
import android.text.TextUtils;

import com.galsario.braravik.json.BraravikVerifyJson;

import java.net.HttpURLConnection;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.InitSrcRequest;
import app.net.request.SigninRequest;

public class UserVerifyTask extends BraravikTask {
    /**
     * STEP_SIGNIN (2) is sent first and STEP_INIT_SRC (1) second; the numbers are only dispatch
     * keys, not an order.
     */
    private static final int STEP_INIT_SRC = 1;
    private static final int STEP_SIGNIN = 2;
    private final Integer code;
    /**
     * Inside onResponse the int parameter shadows this field, so the string has to be read as
     * this.token.
     */
    private final String token;
    public static final int STATE_AUTH_OK = 16;
    public static final int STATE_AUTH_RETRY = 17;
    public static final int STATE_AUTH_FAILED = 18;
    private BraravikVerifyJson.BraravikUserJson userJson;

    /**
     * Never reassigned, so the SigninRequest is always built with true.
     */
    private boolean firstRun = true;


    public UserVerifyTask(Account2 context, Integer _code, String _token) {
        super(context);
        this.code = _code;
        this.token = _token;
    }

    public BraravikVerifyJson.BraravikUserJson getUser() {
        // Returns null until a 20200 sign-in reply has been parsed, or when that reply had no
        // user.
        return userJson;
    }

    @Override
    protected boolean onResponse(int token, HttpClientBase.ResultCode resultCode, HttpClientBase.Response response) {
        switch (token) {
            case 0: {
                sendRequest(STEP_SIGNIN, new SigninRequest(getContext(), firstRun));
                break;
            }
            case STEP_INIT_SRC: {
                // Transport failures and non-200 replies skip parsing and go straight to the base
                // class.
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                    int braravikCode = response.getResult();
                    String errJsonStr = response.getMessages();
                    parseAndAddCommand(response.getCommands());

                    response.getData();
                    switch (braravikCode) {
                        case 20200: {
                            // 20200 ends the chain without parsing messages.
                            return super.onResponse(token, resultCode, response);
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
                    parseMessages(errJsonStr);
                }
                break;
            }
            case STEP_SIGNIN: {
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                    int braravikCode = response.getResult();
                    String errJsonStr = response.getMessages();
                    parseAndAddCommand(response.getCommands());

                    final String dataJsonStr = response.getData();
                    final Gson gson = NumberAdapters.getGson();
                    switch (braravikCode) {
                        case 20200: {
                            // The local userJson shadows the field, and the field is set
                            // explicitly; a null user leaves the account's auth token untouched.
                            BraravikVerifyJson verifyJson = gson.fromJson(dataJsonStr, BraravikVerifyJson.class);
                            BraravikVerifyJson.BraravikUserJson userJson = verifyJson.getUser();
                            this.userJson = userJson;
                            if (userJson != null) {
                                if (!TextUtils.isEmpty(userJson.getAuthToken())) {
                                    getContext().setAuthToken(this.userJson.getAuthToken());
                                }
                            }
                            verifyJson.getNotifications();
                            // this.token is the String field; the plain token passed to super on
                            // the next line is the int callback token.
                            sendRequest(STEP_INIT_SRC, new InitSrcRequest(getContext(), this.code, this.token));
                            return super.onResponse(token, resultCode, response);
                        }
                        case 31301: {
                            // Returns without parsing messages and stores nothing from the reply.
                            gson.fromJson(dataJsonStr, BraravikVerifyJson.class).getXauth();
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
