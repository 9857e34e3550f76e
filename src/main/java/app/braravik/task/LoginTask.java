/*
 * Runs sign-in as a chain of requests driven by callbacks. onResponse is entered with token 0 and
 * sends a security sign-in request, and each later case sends the next request under a new token.
 * A 20200 security sign-in reply stores the user and sends an init-source request carrying
 * pendingCode; a 20200 reply to that sends the feature list request, whose 20200 reply fills
 * featuresJson. An HTTP 500 from security sign-in detours through a status request, and if its XML
 * is read the login ends as failed. Getters expose what the chain stored, and mapHttpToState turns
 * some reply codes into the login states declared here.
 */
package app.braravik.task;

import com.google.gson.Gson;
import android.text.TextUtils;

import com.galsario.braravik.json.BraravikCommandJson;
import com.galsario.braravik.json.BraravikFeaturesJson;
import com.galsario.braravik.json.BraravikNotificationJson;
import com.galsario.braravik.json.BraravikVerifyJson;
import com.galsario.remote.braravik2.xml.BraravikSystemcrisis;

import java.net.HttpURLConnection;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.BeStatusRequest;
import app.net.request.FeatureListRequest;
import app.net.request.InitSrcRequest;
import app.net.request.SecuritySigninRequest;

public class LoginTask extends BraravikTask {
    /**
     * Tokens passed to sendRequest; onResponse has one case per token value it handles, plus case
     * 0 to start.
     */
    private static final int STEP_SIGNIN = 1;
    private static final int STEP_SECURITY_SIGNIN = 2;
    private static final int STEP_UNUSED_3 = 3;
    private static final int STEP_FEATURES = 4;
    private static final int STEP_CRISIS = 5;
    private static final int STEP_UNUSED_6 = 6;

    /**
     * Forwarded in every InitSrcRequest and read at the moment that request is built, so
     * setPendingCode only takes effect if it runs before the security sign-in reply is handled.
     */
    private Integer pendingCode;
    /**
     * Holds the first entry of the message list from a 41405 reply; getPendingCode returns this
     * value.
     */
    private String verifyToken;
    private BraravikFeaturesJson featuresJson;
    private BraravikVerifyJson verifyJson;
    private BraravikVerifyJson.BraravikUserJson userJson;
    private BraravikSystemcrisis crisisXml;
    private boolean loggedIn = false;
    private boolean forceRefresh;
    /**
     * When true, case 0 sends the two-argument request, and twoSvMethod, deviceToken and
     * deviceAuth are left out of it.
     */
    private boolean skipAuth;
    /**
     * Starts as the constructor value and is overwritten from the last command when a 41405 reply
     * arrives with a command present.
     */
    private String twoSvMethod;
    private String deviceToken;
    private boolean deviceAuth;

    /**
     * Short form: skipAuth is true, so the first request carries no two-step method, device token
     * or device flag.
     */
    public LoginTask(Account2 context, boolean forceRefresh2) {
        this(context, forceRefresh2, true, null, null, false);
    }

    /**
     * Returns verifyToken, not pendingCode; it stays null until a 41405 reply brings a non-empty
     * message list.
     */
    public String getPendingCode() {
        return verifyToken;
    }

    public BraravikFeaturesJson getFeatures() {
        return featuresJson;
    }

    public String getTwoSvMethod() {
        return twoSvMethod;
    }

    /**
     * Builds a new notification from the status XML on each call; returns null when no status XML
     * was read.
     */
    public BraravikNotificationJson getNotification() {
        return (crisisXml != null) ? new BraravikNotificationJson(crisisXml.getInfo()) : null;
    }

    public BraravikVerifyJson.BraravikUserJson getUser() {
        return userJson;
    }

    public BraravikVerifyJson getVerifyJson() {
        return verifyJson;
    }

    /**
     * Only affects InitSrcRequest objects built after this call.
     */
    public void setPendingCode(Integer setCode) {
        pendingCode = setCode;
    }

    @Override
    protected boolean onResponse(int token, HttpClientBase.ResultCode resultCode, HttpClientBase.Response response) {
        switch (token) {
            // Entry case: which request form is sent depends on skipAuth.
            case 0: {
                if (skipAuth) {
                    sendRequest(STEP_SECURITY_SIGNIN, new SecuritySigninRequest(getContext(), forceRefresh));
                } else {
                    sendRequest(STEP_SECURITY_SIGNIN, new SecuritySigninRequest(getContext(), forceRefresh,
                            twoSvMethod, deviceToken, deviceAuth));
                }
                break;
            }
            case STEP_SIGNIN: {
                // Replies that failed in transport or were not HTTP 200 skip all parsing and reach
                // the final super call unchanged.
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                    int braravikCode = response.getResult();
                    String errJsonStr = response.getMessages();
                    parseAndAddCommand(response.getCommands());

                    response.getData();
                    switch (braravikCode) {
                        // Sends the feature list request and returns at once, so parseMessages is
                        // not called for this reply.
                        case 20200: {
                            sendRequest(STEP_FEATURES, new FeatureListRequest(getContext()));
                            return super.onResponse(token, resultCode, response);
                        }
                        // These codes block the callback thread for 2000 ms, then fall through to
                        // parseMessages; any other code goes straight to it.
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404: {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag that catching the exception cleared,
                                // so code further up can still see it.
                                Thread.currentThread().interrupt();
                            }
                            break;
                        }
                    }
                    parseMessages(errJsonStr);
                }
                break;
            }
            case STEP_SECURITY_SIGNIN: {
                // A failed transport result sends nothing further, so the chain stops here.
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC) {
                    if (HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                        int braravikCode = response.getResult();
                        String errJsonStr = response.getMessages();
                        // Runs before the switch, ahead of the getLastCommand reads in the 41405
                        // branch.
                        parseAndAddCommand(response.getCommands());

                        final String dataJsonStr = response.getData();
                        final Gson gson = NumberAdapters.getGson();
                        switch (braravikCode) {
                            case 20200: {
                                // The user is stored even when null, but the account's auth token
                                // is replaced only when the user carries a non-empty token.
                                BraravikVerifyJson verifyJson1 = gson.fromJson(dataJsonStr, BraravikVerifyJson.class);
                                BraravikVerifyJson.BraravikUserJson userJson2 = verifyJson1.getUser();
                                userJson = userJson2;
                                if (userJson2 != null && !TextUtils.isEmpty(userJson2.getAuthToken())) {
                                    getContext().setAuthToken(userJson.getAuthToken());
                                }
                                verifyJson1.getNotifications();
                                verifyJson = verifyJson1;
                                // Next link: the init-source request with pendingCode, whose reply
                                // is handled by the STEP_SIGNIN case.
                                sendRequest(STEP_SIGNIN, new InitSrcRequest(getContext(), pendingCode));
                                return super.onResponse(token, resultCode, response);
                            }
                            // Returns without parsing messages; for HTTP 200, mapHttpToState maps
                            // this code to STATE_XAUTH.
                            case 31301: {
                                gson.fromJson(dataJsonStr, BraravikVerifyJson.class).getXauth();
                                return super.onResponse(token, resultCode, response);
                            }
                            // This list includes 40402, which the STEP_SIGNIN pause list does not.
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
                            // The message string is read as a JSON array of strings instead of
                            // going through parseMessages. For example, ["abc","def"] sets
                            // verifyToken to "abc", while an empty array or empty string leaves it
                            // unchanged.
                            case 41405: {
                                //two-factor authentication required
                                if (getLastCommand() != null) {
                                    // With no last command, twoSvMethod keeps its constructor
                                    // value.
                                    twoSvMethod = getLastCommand().get2SVMethod();
                                }
                                if (!TextUtils.isEmpty(errJsonStr)) {
                                    java.lang.reflect.Type dataType = new com.google.gson.reflect.TypeToken<List<String>>() {
                                    }
                                            .getType();
                                    List<String> tokens = gson.fromJson(errJsonStr, dataType);
                                    if (tokens != null && tokens.size() > 0) {
                                        verifyToken = tokens.get(0);
                                    }
                                }
                                return super.onResponse(token, resultCode, response);
                            }
                        }
                        // Reached by codes outside the returning cases, including the pause codes.
                        parseMessages(errJsonStr);
                    } else if (HttpURLConnection.HTTP_INTERNAL_ERROR == response.getStatusCode()) {
                        sendRequest(STEP_CRISIS, new BeStatusRequest(getContext()));
                    }
                }
                break;
            }
            case STEP_FEATURES: {
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                    int braravikCode = response.getResult();
                    String errJsonStr = response.getMessages();
                    parseAndAddCommand(response.getCommands());

                    final String dataJsonStr = response.getData();
                    switch (braravikCode) {
                        case 20200: {
                            featuresJson = NumberAdapters.getGson().fromJson(dataJsonStr, BraravikFeaturesJson.class);
                            return super.onResponse(token, resultCode, response);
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
                    parseMessages(errJsonStr);
                }
                break;
            }
            // The outcome replaces resultCode, and the final super call receives the replaced
            // value.
            case STEP_CRISIS: {
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                    Serializer serializer = new Persister();
                    try {
                        // Non-strict Simple XML read, so elements the class does not map do not
                        // abort parsing; on an exception the error is logged and crisisXml keeps
                        // its previous value.
                        crisisXml = serializer.read(BraravikSystemcrisis.class, response.getBody(), false);
                    } catch (Exception e) {
                        logger.error("Exception\n", e);
                    }
                    // a crisis notice ends the login as failed
                    resultCode = HttpClientBase.ResultCode.HTTP_RESULT_FAILED;
                } else {
                    // no crisis notice: go on with the init source step
                    sendRequest(STEP_SIGNIN, new InitSrcRequest(getContext(), pendingCode));
                    // A failed or non-200 status reply is reported as success, because the chain
                    // carries on with init-source.
                    resultCode = HttpClientBase.ResultCode.HTTP_RESULT_SUCC;
                }
                break;
            }
        }
        return super.onResponse(token, resultCode, response);
    }

    /**
     * Starts from the inherited state and changes it only for HTTP 200. For example, (200, 41405)
     * gives STATE_2SV_REQUIRED (19), while (500, 41405) keeps the inherited value.
     */
    @Override
    protected int mapHttpToState(int httpCode, int braravikCode) {
        int stateCode = super.mapHttpToState(httpCode, braravikCode);
        if (httpCode == HttpURLConnection.HTTP_OK) {
            switch (braravikCode) {
                case 31301: {
                    stateCode = STATE_XAUTH;
                    break;
                }
                case 40401: {
                    stateCode = STATE_DEVICE_AUTH;
                    break;
                }
                // Becomes STATE_DEVICE_AUTH only when the last command reports deviceAuth as
                // Boolean.TRUE; a null command, or a null or false flag, keeps the inherited
                // state.
                case 41403: {
                    BraravikCommandJson command = getLastCommand();
                    stateCode = (command != null && Boolean.TRUE == command.isDeviceAuth()) ?
                            STATE_DEVICE_AUTH : stateCode;
                    break;
                }
                case 41405: {
                    stateCode = STATE_2SV_REQUIRED;
                    break;
                }
            }
        }
        return stateCode;
    }

    /**
     * Of these, mapHttpToState in this class returns 19, 20 and 21.
     */
    public static final int STATE_LOGIN_FAILED = 17;
    public static final int STATE_NOT_ALLOWED = 18;
    public static final int STATE_2SV_REQUIRED = 19;
    public static final int STATE_XAUTH = 20;
    public static final int STATE_DEVICE_AUTH = 21;
    public static final int STATE_PENDING_VERIFY = 16;

    /**
     * Returns 2 on every call in place of the inherited default.
     */
    @Override
    protected int defaultErrorState() {
        return 2;
    }

    /**
     * Stores every value as given without null checks; twoSvMethod2, deviceToken2 and deviceAuth2
     * reach the request only when skipAuth2 is false.
     */
    public LoginTask(Account2 context, boolean forceRefresh2, boolean skipAuth2,
                     String twoSvMethod2, String deviceToken2, boolean deviceAuth2) {

        super(context);
        this.forceRefresh = forceRefresh2;
        this.skipAuth = skipAuth2;
        this.twoSvMethod = twoSvMethod2;
        this.deviceToken = deviceToken2;
        this.deviceAuth = deviceAuth2;
    }
}
