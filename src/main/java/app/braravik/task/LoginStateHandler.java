/*
 * Runs a chained sign-in for an Account2 context. Step 0 sends a sign-in with the forceAuth flag.
 * A successful sign-in stores the auth token and sends an init request carrying requestCode, and a
 * successful init fetches the feature list kept for getFeatures. onResponse handles each reply
 * under the step constant its request was sent with. An HTTP 500 sign-in branches to a backend
 * status query, which either stores a crisis notice for getNotification or goes on to the init
 * request.
 */
package app.braravik.task;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.galsario.braravik.json.BraravikFeaturesJson;
import com.galsario.braravik.json.BraravikNotificationJson;
import com.galsario.braravik.json.BraravikVerifyJson;
import com.galsario.remote.braravik2.xml.BraravikSystemcrisis;

import java.net.HttpURLConnection;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.FeatureListRequest;
import app.net.request.BeStatusRequest;
import app.net.request.InitSrcRequest;
import app.net.request.SigninRequest;

public class LoginStateHandler extends BraravikTask {
    public static final int MODE_LOGIN = 0x10;

    public static final int MODE_SERVER = 0x11;

    public static final int MODE_HEARTBEAT = 0x12;

    /**
     * response to the init request
     */
    private static final int STEP_VERIFY = 1;

    /**
     * response to the sign-in request
     */
    private static final int STEP_NOTIFY = 2;

    /**
     * response to the feature list request
     */
    private static final int STEP_FEATURES = 3;

    /**
     * response to the backend status query
     */
    private static final int STEP_HEARTBEAT = 4;

    private static final int STEP_RETRY = 5;

    /**
     * Passed as the flag of the sign-in request sent at step 0.
     */
    private boolean forceAuth;
    /**
     * Can be null; whatever value it holds when the init request is built is what that request
     * receives.
     */
    private Integer requestCode;
    private boolean enabled = false;

    /**
     * Set only when a status query, sent after an HTTP 500 sign-in, returns a readable XML body.
     */
    private BraravikSystemcrisis systemcrisis;
    private BraravikVerifyJson.BraravikUserJson user;
    /**
     * Stays null until a feature-list reply with result 20200 is parsed.
     */
    private BraravikFeaturesJson features;

    /**
     * @param context Account2 instance to hold all information
     */
    public LoginStateHandler(final Account2 context, final boolean auth) {
        super(context);
        forceAuth = auth;
    }

    /**
     * @return BraravikFeaturesJson instance
     */
    public BraravikFeaturesJson getFeatures() {
        return features;
    }

    /**
     * @return BraravikNotificationJson instance if available
     */
    public BraravikNotificationJson getNotification() {
        return systemcrisis != null ? new BraravikNotificationJson(systemcrisis.getInfo()) : null;
    }

    /**
     * @return BraravikUserJson instance
     */
    public BraravikVerifyJson.BraravikUserJson getUser() {
        return user;
    }

    /**
     * Must be called before a sign-in reply with result 20200, or before a failed status query,
     * for the value to reach the init request.
     */
    public void setRequestCode(Integer requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    protected boolean onResponse(final int step, HttpClientBase.ResultCode code, final HttpClientBase.Response resp) {
        // The step tells which reply is being handled, and each case ends in the base onResponse
        // unless it returns earlier.
        switch (step) {
            case 0:
                // first step: sign in
                sendRequest(STEP_NOTIFY, new SigninRequest(getContext(), forceAuth));
                break;
            case STEP_VERIFY: {
                if (code != HttpClientBase.ResultCode.HTTP_RESULT_SUCC ||
                        HttpURLConnection.HTTP_OK != resp.getStatusCode()) {
                    break;
                }
                int errno = resp.getResult();
                String msg = resp.getMessages();
                // Commands are taken from every readable reply before the result code is checked.
                parseAndAddCommand(resp.getCommands());
                resp.getData();
                switch (errno) {
                    case 20200:
                        // A successful init is followed by the feature-list request, and the
                        // return skips parseMessages.
                        sendRequest(STEP_FEATURES, new FeatureListRequest(getContext()));
                        return super.onResponse(step, code, resp);
                    case 40417:
                    case 40422:
                    case 41401:
                    case 41403:
                    case 41404:
                        try {
                            // For these result codes the thread blocks for two seconds before the
                            // messages are parsed.
                            Thread.sleep(2000L);
                        } catch (InterruptedException ex) {
                        }
                        break;
                    default:
                        break;
                }
                parseMessages(msg);
            }
            break;
            case STEP_NOTIFY: {
                if (code != HttpClientBase.ResultCode.HTTP_RESULT_SUCC) {
                    break;
                }
                if (HttpURLConnection.HTTP_OK != resp.getStatusCode()) {
                    // Only HTTP 500 triggers the status query; any other non-200 status ends
                    // handling here.
                    if (HttpURLConnection.HTTP_INTERNAL_ERROR == resp.getStatusCode()) {
                        sendRequest(STEP_HEARTBEAT, new BeStatusRequest(getContext()));
                    }
                    break;
                }
                int errno = resp.getResult();
                String msg = resp.getMessages();
                parseAndAddCommand(resp.getCommands());
                String data = resp.getData();
                Gson gson = NumberAdapters.getGson();
                switch (errno) {
                    case 20200: {
                        BraravikVerifyJson json = gson.fromJson(data, BraravikVerifyJson.class);
                        user = json.getUser();
                        // The stored token is replaced only when the reply carries a non-empty
                        // one.
                        if (user != null && !TextUtils.isEmpty(user.getAuthToken())) {
                            getContext().setAuthToken(user.getAuthToken());
                        }
                        json.getNotifications();
                        // The init request carries the requestCode held at this moment.
                        sendRequest(STEP_VERIFY, new InitSrcRequest(getContext(), requestCode));
                        return super.onResponse(step, code, resp);
                    }
                    case 31301: {
                        // Result 31301 returns to the base handler without calling parseMessages.
                        BraravikVerifyJson json = gson.fromJson(data, BraravikVerifyJson.class);
                        BraravikVerifyJson.BraravikXauthJson xauth = json.getXauth();
                        return super.onResponse(step, code, resp);
                    }
                    case 40402:
                    // This list includes 40402, which the init case does not pause on.
                    case 40417:
                    case 40422:
                    case 41401:
                    case 41403:
                    case 41404:
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException ex) {
                        }
                        break;
                    default:
                        break;
                }
                parseMessages(msg);
            }
            break;
            case STEP_FEATURES: {
                if (code != HttpClientBase.ResultCode.HTTP_RESULT_SUCC ||
                        HttpURLConnection.HTTP_OK != resp.getStatusCode()) {
                    break;
                }
                int errno = resp.getResult();
                parseAndAddCommand(resp.getCommands());
                String msg = resp.getMessages();
                String data = resp.getData();
                switch (errno) {
                    case 20200:
                        // Only result 20200 stores the feature list; other results have their
                        // messages parsed.
                        features = NumberAdapters.getGson().fromJson(data, BraravikFeaturesJson.class);
                        return super.onResponse(step, code, resp);
                    case 40417:
                    // 40422 is left out here, so that result is parsed at once without the
                    // two-second pause.
                    case 41401:
                    case 41403:
                    case 41404:
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException ex) {
                        }
                        break;
                    default:
                        break;
                }
                parseMessages(msg);
            }
            break;
            case STEP_HEARTBEAT:
                if (code == HttpClientBase.ResultCode.HTTP_RESULT_SUCC &&
                        HttpURLConnection.HTTP_OK == resp.getStatusCode()) {
                    Serializer serializer = new Persister();
                    try {
                        // Non-strict reading lets the XML contain elements and attributes that
                        // BraravikSystemcrisis does not map.
                        systemcrisis = serializer.read(BraravikSystemcrisis.class, resp.getBody(), false);
                    } catch (Exception e) {
                        logger.error("Exception\n", e);
                    }
                    // A readable status reply goes to the base handler as a failure, even though
                    // the crisis notice was stored.
                    code = HttpClientBase.ResultCode.HTTP_RESULT_FAILED;
                } else {
                    // When the status query itself fails, the init request is sent with the stored
                    // requestCode, and the reply is passed on as a success.
                    sendRequest(STEP_VERIFY, new InitSrcRequest(getContext(), requestCode));
                    code = HttpClientBase.ResultCode.HTTP_RESULT_SUCC;
                }
                break;
            default:
                break;
        }
        return super.onResponse(step, code, resp);
    }

    @Override
    protected int defaultErrorState() {
        return 2;
    }
}
