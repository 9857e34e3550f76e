/*
 * Runs a heartbeat exchange of up to two requests. STEP_START sends a VerifyRequest for
 * serverAddress. A 200 reply records the flags and SCUU id from its user body and sends an init
 * HeartbeatRequest, and a 200 reply to that fills options, notification and policy. A 500 verify
 * reply sends a BeStatusRequest instead, while other statuses or transport failures end the chain
 * with error messages. The getters read fields set along the way, so they reflect a step only
 * after it has been handled, and every event still reaches the base handleEvent.
 */
package app.braravik.request2;

import android.os.SystemClock;
import android.text.TextUtils;

import app.braravik.config.ApiConfig;
import app.http.HttpClient;
import app.braravik.request.BeStatusRequest;
import app.braravik.request.HeartbeatRequest;
import app.braravik.request.VerifyRequest;

import com.galsario.remote.braravik2.xml.BraravikErrors;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatOptions;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatPolicyXML;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatServer;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatXML;
import com.galsario.remote.braravik2.xml.BraravikNotification;
import com.galsario.remote.braravik2.xml.BraravikSystemcrisis;
import com.galsario.remote.braravik2.xml.BraravikXMLUser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class HeartbeatTask2 extends ApiTask {

    /**
     * Step tags for the replies to the verify, heartbeat and status requests; handleEvent switches
     * on them alongside the inherited STEP_START.
     */
    private static final int STEP_SERVER=1;
    private static final int STEP_USER=2;
    private static final int STEP_CRISIS=3;

    private String accountName=null;
    private int port;
    private String serverAddress = null;
    private String deviceName;
    /**
     * Stays NO_AUTH unless the constructor receives mode 1, which selects AUTH_PASSWORD; the value
     * goes to the heartbeat request unchanged.
     */
    private HeartbeatRequest.AuthType authMode= HeartbeatRequest.AuthType.NO_AUTH;

    private BraravikHeartbeatOptions options;
    private BraravikNotification notification;
    private BraravikHeartbeatPolicyXML policy;
    /**
     * Starts as an empty string, so getScuuId does not return null before the verify step; a
     * parsed 200 verify body overwrites it.
     */
    private String scuuId;

    private boolean verificationRequired = false;
    /**
     * Set true when the verify reply lists ONE_TIME_PASSWORD or DA_FLOW_201305 among its flags;
     * nothing in this class sets it back to false.
     */
    private boolean flagSet = false;

    public HeartbeatTask2(ApiConfig config,
                          String accountName,
                          int port,
                          String address,
                          String deviceName,
                          int mode) {
        super(config);

        this.scuuId = "";

        this.accountName = accountName;
        this.port=port;
        this.serverAddress = address;
        this.deviceName=deviceName;

        // Any other mode, for example 0 or 2, keeps the NO_AUTH default.
        if (mode==1) authMode= HeartbeatRequest.AuthType.AUTH_PASSWORD;
    }

    @Override
    protected boolean handleEvent(int state, HttpClient.ResultCode code, HttpClient.HttpResponse response) {
        switch (state) {
            case STEP_START:
                sendRequest(STEP_SERVER, new VerifyRequest(getConfig(), serverAddress));
                break;
            case STEP_SERVER: {
                // Stays empty on a 200 or 500 status, because those branches add no messages.
                List<String> errorMessages = new ArrayList<>();
                if (HttpClient.ResultCode.HTTP_RESULT_SUCC == code) {
                    Serializer serializer = new Persister();
                    final int statusCode = response.getStatusCode();
                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            // A parse failure is only logged, and the heartbeat request below is
                            // sent either way. It carries SystemClock.uptimeMillis, the time since
                            // boot not counting deep sleep.
                            try {
                                BraravikXMLUser body = serializer.read(BraravikXMLUser.class, response.getBody(), false);
                                List<String> flags=body.getFlags();
                                // A null flag list is skipped and leaves flagSet unchanged.
                                // Matching here is exact and case-sensitive, unlike
                                // LoginTask.applyFlags.
                                if (flags!=null) {
                                    for (String value:flags) {
                                        if ("ONE_TIME_PASSWORD".equals(value)) flagSet=true;
                                        if ("DA_FLOW_201305".equals(value)) flagSet=true;
                                    }
                                }
                                scuuId=body.getSCUUId();
                            } catch (Exception e) {
                                LOG.error("Exception\n", e);
                            }

                            // next step
                            sendRequest(STEP_USER,new HeartbeatRequest(getConfig(),
                                    BraravikHeartbeatXML.Code.init,
                                    SystemClock.uptimeMillis(),
                                    deviceName,
                                    accountName,
                                    port,
                                    authMode));
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            // A 500 reply switches to a status query, handled in STEP_CRISIS, and
                            // does not go on to the heartbeat.
                            sendRequest(STEP_CRISIS, new BeStatusRequest(getConfig()));
                            break;
                        // These statuses pause the thread for two seconds and then fall through
                        // into default, so their messages are gathered the same way as for any
                        // other status.
                        case HttpURLConnection.HTTP_PROXY_AUTH:
                        case 422:
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                        case HttpURLConnection.HTTP_FORBIDDEN:
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                                // Restores the interrupt flag; the pause ends early and the
                                // fall-through still runs.
                                Thread.currentThread().interrupt();
                            }

                        default:
                            // Texts from a non-strict BraravikErrors read come first, then the
                            // response message if it is non-empty. A read failure is only logged.
                            try {
                                String bodyString = response.getBody();
                                if (bodyString != null) {
                                    BraravikErrors body = serializer.read(BraravikErrors.class, bodyString, false);
                                    errorMessages.addAll(body.getErrorMsg());
                                }
                            } catch (Exception e) {
                                LOG.error("Exception\n", e);
                            }
                            if (!TextUtils.isEmpty(response.getMessage())) {
                                errorMessages.add(response.getMessage());
                            }
                            break;
                    }
                } else {
                    // A failed transport has no status to inspect, so only the response message is
                    // kept.
                    if (!TextUtils.isEmpty(response.getMessage())) {
                        errorMessages.add(response.getMessage());
                    }
                }

                // Skipped when nothing was collected, as after a 200 or 500 reply.
                if (!errorMessages.isEmpty()) {
                    setErrorMessages(errorMessages);
                }
                break;
            }
            case STEP_USER:{
                // Only a 200 heartbeat reply is parsed. Any other outcome leaves options,
                // notification and policy as they were, which is null if they were never set.
                if (HttpClient.ResultCode.HTTP_RESULT_SUCC==code && HttpURLConnection.HTTP_OK==response.getStatusCode()) {
                    Serializer serializer = new Persister();
                    try {
                        BraravikHeartbeatServer body=serializer.read(BraravikHeartbeatServer.class,response.getBody(),false);
                        if (body!=null) {
                            options=body.getOptions();
                            notification=body.getNotification();
                            policy=body.getPolicy();
                        }
                    } catch (Exception e) {
                        LOG.error("Exception\n", e);
                    }
                }
                break;
            }
            case STEP_CRISIS:
                if (HttpClient.ResultCode.HTTP_RESULT_SUCC==code && HttpURLConnection.HTTP_OK==response.getStatusCode()) {
                    Serializer serializer = new Persister();
                    try {
                        BraravikSystemcrisis body=serializer.read(BraravikSystemcrisis.class,response.getBody(),false);
                    } catch (Exception e) {
                        LOG.error("Exception\n", e);
                    }
                }
                break;
        }

        // Each step, including ones that sent a follow-up request, returns the base handler's
        // verdict.
        return super.handleEvent(state, code, response);
    }

    public BraravikNotification getNotification() {
        return notification;
    }

    public BraravikHeartbeatOptions getOptions() {
        return options;
    }

    public BraravikHeartbeatPolicyXML getPolicy() {
        return policy;
    }

    public String getScuuId() {
        return scuuId;
    }

    public boolean isFlagSet() {
        return flagSet;
    }

    public boolean isVerificationRequired() {
        return verificationRequired;
    }

}
