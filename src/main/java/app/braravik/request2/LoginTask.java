/*
 * Runs the login sequence as a chain of requests driven by handleEvent. A VerifyRequest for the
 * account comes first. A 200 or 202 reply stores flags, notification, SCUU id and session
 * password, then sends a FeaturesRequest, and a 200 reply to that sends a PolicyRequest. A 500 or
 * 503 verify reply branches to a BeStatusRequest instead. Other statuses and transport failures
 * stop the chain and pass collected messages to setErrorMessages, while toResultCode adds
 * login-specific result codes and every event still reaches the base handleEvent.
 */
package app.braravik.request2;

import android.text.TextUtils;

import app.braravik.config.ApiConfig;
import app.http.HttpClient;
import app.braravik.request.BeStatusRequest;
import app.braravik.request.FeaturesRequest;
import app.braravik.request.PolicyRequest;
import app.braravik.request.VerifyRequest;

import com.galsario.remote.braravik2.xml.BraravikErrors;
import com.galsario.remote.braravik2.xml.BraravikFeaturesXML;
import com.galsario.remote.braravik2.xml.BraravikFlag;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatOptions;
import com.galsario.remote.braravik2.xml.BraravikNotification;
import com.galsario.remote.braravik2.xml.BraravikPolicyXML;
import com.galsario.remote.braravik2.xml.BraravikSystemcrisis;
import com.galsario.remote.braravik2.xml.BraravikXMLUser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginTask extends ApiTask {
    /**
     * Public result codes for this task. Of these, toResultCode below assigns only
     * RESULT_NOT_ACCEPTABLE for 406 and RESULT_DENIED for 423.
     */
    public static final int RESULT_RETRY=15;
    public static final int RESULT_RETRY_ALT=16;
    public static final int RESULT_WAIT =17;
    public static final int RESULT_LOCKED=18;
    public static final int RESULT_NOT_ACCEPTABLE=19;
    public static final int RESULT_DENIED =20;

    /**
     * Step tags for replies: verify, features and policy on the main path, and notify for the
     * status query that follows a 500 or 503 verify reply.
     */
    private static final int STEP_LOGIN=1;
    private static final int STEP_VERIFY =2;
    private static final int STEP_FEATURES=3;
    private static final int STEP_NOTIFY =4;
    private static final int STEP_POLICY=5;

    /**
     * Flag names that applyFlags matches without regard to case. For VERIFY_KEY the flag's content
     * is kept, not just its presence.
     */
    private static final String OTP_FLAG="ONE_TIME_PASSWORD";
    private static final String DATA_FLOW_FLAG="DA_FLOW_201305";
    private static final String VERIFY_KEY_FLAG="VERIFY_KEY";
    private static final String SSL_PROBE_FLAG="RELAY_SSL_PROBE";

    /**
     * Logs under the fixed name ST-Braravik rather than the class name, as SessionRequest and
     * StatusTask do.
     */
    private static final Logger LOG3 = LoggerFactory.getLogger("ST-Braravik");
    private String loginName=null;

    // result
    private boolean otpEnabled=false;
    private boolean dataFlowEnabled =false;
    private boolean sslProbeEnabled=false;
    /**
     * Starts empty and ends up holding the content of the last VERIFY_KEY flag applied.
     */
    private String verifyKey="";
    private String scuuId="";
    private BraravikNotification notification;
    private BraravikPolicyXML policy;
    private BraravikHeartbeatOptions heartbeatOptions;
    private BraravikFeaturesXML features;
    /**
     * Stays null until a verify body supplies a non-empty password; an empty value does not
     * overwrite an earlier one.
     */
    private String sessionPassword;

    public LoginTask(ApiConfig config, String account) {
        super(config);
        loginName =account;
    }

    /**
     * Sets result fields from a flag list, comparing names case-insensitively. Flags already set
     * to true are not reset, so flags from a success body and from an error body both count. A
     * null or empty list changes nothing and logs nothing. Example: the flags one_time_password
     * and VERIFY_KEY with content k1 leave otpEnabled true and verifyKey equal to k1.
     */
    private void applyFlags(List<BraravikFlag> flags) {
        if (flags!=null && flags.size()>0) {
            for(BraravikFlag flag:flags) {
                String value=flag.getFlag();
                if (value.equalsIgnoreCase(OTP_FLAG)) {
                    otpEnabled=true;
                } else if (value.equalsIgnoreCase(DATA_FLOW_FLAG)) {
                    dataFlowEnabled = true;
                } else if (value.equalsIgnoreCase(VERIFY_KEY_FLAG)) {
                    verifyKey = flag.getFlagContent();
                } else if (value.equalsIgnoreCase(SSL_PROBE_FLAG)) {
                    sslProbeEnabled=true;
                }
            }

            LOG3.info("OTP:{}, DataFlow:{}, VK:{}, SSLProbe:{}", otpEnabled,dataFlowEnabled,verifyKey,sslProbeEnabled);
        }
    }

    public boolean isDataFlowEnabled () {
        return dataFlowEnabled;
    }

    public boolean isOtpEnabled () {
        return otpEnabled;
    }

    @Override
    protected boolean handleEvent(int state, HttpClient.ResultCode code, HttpClient.HttpResponse response) {
        // A fresh list for each event; only the verify, features and policy steps add to it.
        List<String> errorMessages = new ArrayList<>();

        switch (state) {
            case STEP_START:
                // The verify request is keyed by loginName, the account given to the constructor.
                sendRequest(STEP_VERIFY, new VerifyRequest(getConfig(),loginName));
                break;
            case STEP_VERIFY: {
                if (HttpClient.ResultCode.HTTP_RESULT_SUCC == code) {
                    Serializer serializer = new Persister();
                    final int statusCode=response.getStatusCode();
                    switch (statusCode) {
                        // A 202 reply is handled exactly like a 200 reply.
                        case HttpURLConnection.HTTP_ACCEPTED:
                        case HttpURLConnection.HTTP_OK:
                            // If parsing fails, the flags and session fields keep their defaults,
                            // but the features request is still sent and login continues.
                            try {
                                BraravikXMLUser body=serializer.read(BraravikXMLUser.class,response.getBody(),false);
                                if (body!=null) {
                                    applyFlags(body.getFullFlags());

                                    notification=body.getNotification();
                                    scuuId =body.getSCUUId();
                                    // The isEmpty guard keeps an earlier stored password when the
                                    // body's value is null or empty.
                                    if (!TextUtils.isEmpty(body.getSessionPassword())) {
                                        sessionPassword=body.getSessionPassword();
                                    }
                                }
                            } catch (Exception e) {
                                LOG3.error("Exception\n", e);
                            }

                            // next step
                            sendRequest(STEP_FEATURES, new FeaturesRequest(getConfig()));
                            break;
                        // 500 and 503 leave the login path for a status query handled in
                        // STEP_NOTIFY; no features or policy request follows.
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        case HttpURLConnection.HTTP_UNAVAILABLE:
                            sendRequest(STEP_NOTIFY, new BeStatusRequest(getConfig()));
                            break;
                        // These statuses pause for two seconds, then fall through to default to
                        // collect messages.
                        case HttpURLConnection.HTTP_PROXY_AUTH:
                        case 422:
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                        case HttpURLConnection.HTTP_FORBIDDEN:
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                                // Restores the interrupt flag; the pause ends early and message
                                // collection still runs.
                                Thread.currentThread().interrupt();
                            }

                        default:
                            // Besides its error texts, the error body's flags are applied too, so
                            // a failed verify can still set otpEnabled, dataFlowEnabled or
                            // verifyKey.
                            try {
                                String bodyString = response.getBody();
                                if (bodyString != null) {
                                    BraravikErrors body = serializer.read(BraravikErrors.class, bodyString, false);
                                    if (body != null) {
                                        // might have errors
                                        errorMessages.addAll(body.getErrorMsg());
                                        // looking for flags
                                        applyFlags(body.getFullFlags());
                                    }
                                }
                            } catch (Exception e) {
                                LOG3.error("Exception\n", e);
                            }
                            if (!TextUtils.isEmpty(response.getMessage())) {
                                errorMessages.add(response.getMessage());
                            }
                            break;
                    }
                } else {
                    if (!TextUtils.isEmpty(response.getMessage())) {
                        errorMessages.add(response.getMessage());
                    }
                }

                // Called only when messages were collected; after a 200, 202, 500 or 503 reply
                // there are none.
                if (!errorMessages.isEmpty()) {
                    setErrorMessages(errorMessages);
                }
                break;
            }
            case STEP_FEATURES:{
                // A 200 reply has its features parsed, and the policy request follows even if that
                // parse failed, leaving features null.
                if (code==HttpClient.ResultCode.HTTP_RESULT_SUCC) {
                    Serializer serializer=new Persister();
                    final int statusCode=response.getStatusCode();
                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            try {
                               features=serializer.read(BraravikFeaturesXML.class,response.getBody(),false);
                            } catch (Exception e) {
                                LOG3.error("Exception\n", e);
                            }

                            sendRequest(STEP_POLICY,new PolicyRequest(getConfig()));

                            break;
                        // Here 401, 417, 403 and 404 pause and fall through, while statuses such
                        // as 407, 402 or 422 go straight to default.
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case 417:
                        case HttpURLConnection.HTTP_FORBIDDEN:
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                            }
                        default:
                            try {
                                String bodyString=response.getBody();
                                if (bodyString!=null) {
                                    BraravikErrors body = serializer.read(BraravikErrors.class, bodyString, false);
                                    errorMessages.addAll(body.getErrorMsg());
                                }
                            } catch (Exception e) {
                                LOG3.error("Exception\n", e);
                            }
                            if (!TextUtils.isEmpty(response.getMessage())) {
                                errorMessages.add(response.getMessage());
                            }
                            break;

                    }
                } else {
                    if (!TextUtils.isEmpty(response.getMessage())) {
                        errorMessages.add(response.getMessage());
                    }
                }

                if (!errorMessages.isEmpty()) {
                    setErrorMessages(errorMessages);
                }

                break;
            }
            case STEP_POLICY:{
                // A 200 reply ends the login path: the policy is parsed and no further request is
                // sent.
                if (HttpClient.ResultCode.HTTP_RESULT_SUCC == code) {
                    Serializer serializer = new Persister();
                    final int statusCode = response.getStatusCode();
                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            try {
                                policy=serializer.read(BraravikPolicyXML.class,response.getBody(),false);
                            } catch (Exception e) {
                                LOG3.error("Exception\n", e);
                            }

                            break;
                        // Same pause-then-fall-through statuses as the features step.
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case 417:
                        case HttpURLConnection.HTTP_FORBIDDEN:
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                            }

                        default:
                            try {
                                String bodyString = response.getBody();
                                if (bodyString != null) {
                                    BraravikErrors body = serializer.read(BraravikErrors.class, bodyString, false);
                                    errorMessages.addAll(body.getErrorMsg());
                                }
                            } catch (Exception e) {
                                LOG3.error("Exception\n", e);
                            }

                            if (!TextUtils.isEmpty(response.getMessage())) {
                                errorMessages.add(response.getMessage());
                            }
                            break;
                    }
                } else {
                    if (!TextUtils.isEmpty(response.getMessage())) {
                        errorMessages.add(response.getMessage());
                    }
                }

                if (!errorMessages.isEmpty()) {
                    setErrorMessages(errorMessages);
                }
                break;
            }
            case STEP_NOTIFY: {
                // Only a 200 status reply is parsed here. Nothing from it is stored, and this step
                // collects no error messages whatever the status.
                if (code==HttpClient.ResultCode.HTTP_RESULT_SUCC) {
                    final int statusCode=response.getStatusCode();
                    if (200==statusCode) {
                        Serializer  serializer = new Persister();
                        try {
                            BraravikSystemcrisis body=serializer.read(BraravikSystemcrisis.class,response.getBody(),false);
                        } catch (Exception e) {
                            LOG3.error("Exception\n", e);
                        }
                    }
                }
                break;
            }
        }

        // Every step returns the base handler's verdict, including steps that sent a follow-up
        // request.
        return super.handleEvent(state, code, response);
    }

    /**
     * Starts from the base mapping and overrides it only for 423, giving RESULT_DENIED (20), and
     * 406, giving RESULT_NOT_ACCEPTABLE (19). Every other status keeps the base result. The status
     * is read from response whatever the transport result code is.
     */
    @Override
    protected int toResultCode(HttpClient.ResultCode code, HttpClient.HttpResponse response) {
        int resultCode = super.toResultCode(code, response);
        final int statusCode = response.getStatusCode();
        switch (statusCode) {
            case 423:
                resultCode = RESULT_DENIED;
                break;
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                resultCode = RESULT_NOT_ACCEPTABLE;
                break;
        }
        return resultCode;
    }

    /**
     * These getters return whatever the steps have stored so far. Features and policy stay null if
     * their steps were skipped or failed to parse.
     */
    public BraravikFeaturesXML getFeatures() {
        return features;
    }

    public BraravikNotification getNotification() {
        return notification;
    }

    public BraravikHeartbeatOptions getHeartbeatOptions() {
        return heartbeatOptions;
    }

    public BraravikPolicyXML getPolicy() {
        return policy;
    }

    public String getScuuId() {
        return scuuId;
    }

    public String getSessionPassword() {
        return sessionPassword;
    }
}
