/*
 * Sends a policy, merges the policy the server returns into it, and may follow up with a
 * service-token request or removal and a second policy send. Step 1 handles policy replies,
 * STATE_TOKEN (2) the reply to a NewTokenRequest and STATE_ACTIVATE (3) the reply to a
 * RemoveTokenRequest. The fields changed and resent carry state between these steps, and both
 * token replies may send the policy again under step 1. The constructors differ only in whether a
 * service token is supplied, which the token follow-ups need.
 */
package app.braravik.task;

import android.text.TextUtils;

import com.galsario.braravik.json.BraravikPolicysJson;
import com.galsario.braravik.json.BraravikServiceTokenJson;
import com.galsario.braravik.json.BraravikServiceTokensJson;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.NewTokenRequest;
import app.net.request.PolicyRequest;
import app.net.request.RemoveTokenRequest;
import app.util.time.TimeZoneFormatter;

/**
 * Sends the policy to the server and merges the policy the server returns.
 * If sharing is switched on from the not-shared state, the service token is sent (step 2);
 * if sharing is switched to not shared, the existing service token is removed (step 3).
 * If the merged policy changed, it is sent again.
 */
public class PolicyUpdateRequest extends BraravikTask {
    /**
     * Step under which the NewTokenRequest reply is handled; its 20200 branch stores serviceTokens
     * and may resend the policy.
     */
    private static final int STATE_TOKEN = 2;
    /**
     * Step under which the RemoveTokenRequest reply is handled; its 20200 branch drops
     * serviceToken and may resend the policy.
     */
    private static final int STATE_ACTIVATE = 3;
    /**
     * The caller's own policy object, modified in place. The constructors set its sysInfo and step
     * 1 copies server values and the readonly flag into it, so the caller sees these changes
     * through its reference.
     */
    private BraravikPolicysJson policy;
    /**
     * Last policy parsed from a 20200 reply to step 1; it is only read inside that branch.
     */
    private BraravikPolicysJson fetchedPolicy;
    private BraravikServiceTokenJson serviceToken;
    /**
     * Set only by a 20200 reply in STATE_TOKEN; getServiceTokens returns null until then.
     */
    private BraravikServiceTokensJson serviceTokens;
    /**
     * True when the last 20200 policy reply carried at least one non-null setting or mode for
     * devName or sharing. The token steps read it to decide whether to send the policy again.
     */
    private boolean changed;
    /**
     * Set once the merged policy has been sent again, so its reply is merged but not resent.
     */
    private boolean resent;

    public BraravikPolicysJson getPolicy() {
        return policy;
    }

    public BraravikServiceTokensJson getServiceTokens() {
        return serviceTokens;
    }

    /**
     * Without a service token, a sharing change that calls for a token request or removal sends
     * nothing further, and the merged policy is not resent for that reply. inPolicy must be
     * non-null, since setSysInfo is called on it.
     */
    public PolicyUpdateRequest(Account2 account, BraravikPolicysJson inPolicy) {
        super(account);
        policy = inPolicy;

        BraravikPolicysJson.BraravikSysInfo sysInfo = new BraravikPolicysJson.BraravikSysInfo();
        sysInfo.setOsVersion(account.getOsVersion());
        sysInfo.setTimeZone(TimeZoneFormatter.getCurrentOffset());
        policy.setSysInfo(sysInfo);
    }

    /**
     * Builds the service token from its parts. sysInfo is filled the same way as in the other
     * constructors, with the account's OS version and the current time-zone offset.
     */
    public PolicyUpdateRequest(Account2 account, BraravikPolicysJson inPolicy, Integer inCategory, int inMode, int inKind, int inStatus, String inToken) {
        super(account);
        policy = inPolicy;

        BraravikPolicysJson.BraravikSysInfo sysInfo = new BraravikPolicysJson.BraravikSysInfo();
        sysInfo.setOsVersion(account.getOsVersion());
        sysInfo.setTimeZone(TimeZoneFormatter.getCurrentOffset());
        policy.setSysInfo(sysInfo);

        serviceToken = new BraravikServiceTokenJson();
        serviceToken.setCategory(inCategory);
        serviceToken.setMode(inMode);
        serviceToken.setKind(inKind);
        serviceToken.setStatus(inStatus);
        serviceToken.setToken(inToken);
    }

    /**
     * Keeps the given token object itself, so clearing serviceToken in STATE_ACTIVATE drops only
     * this task's reference and leaves the caller's object as it was.
     */
    public PolicyUpdateRequest(Account2 account, BraravikPolicysJson inPolicy, BraravikServiceTokenJson inServiceToken) {
        super(account);
        policy = inPolicy;

        BraravikPolicysJson.BraravikSysInfo sysInfo = new BraravikPolicysJson.BraravikSysInfo();
        sysInfo.setOsVersion(account.getOsVersion());
        sysInfo.setTimeZone(TimeZoneFormatter.getCurrentOffset());
        policy.setSysInfo(sysInfo);

        serviceToken = inServiceToken;
    }

    @Override
    protected boolean onResponse(int step, HttpClientBase.ResultCode result, HttpClientBase.Response response) {
        switch (step) {
            case 0:
                sendRequest(1, new PolicyRequest(getContext(), policy));
                break;

            case 1: {
                if (result == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int apiErrCode = response.getResult();
                    String message = response.getMessages();
                    // Like the other tasks, this one calls resetCommands here and in the token steps.
                    resetCommands(response.getCommands());
                    String data = response.getData();

                    switch (apiErrCode) {
                        case 20200: {
                            // Gson returns null for a null or empty body. Then nothing is merged,
                            // no follow-up request is sent, changed stays false, and the branch
                            // still returns through the base class.
                            fetchedPolicy = NumberAdapters.getGson().fromJson(data, BraravikPolicysJson.class);

                            changed = false;
                            boolean fetchToken = false;
                            boolean removeToken = false;
                            // Once the reply holds a policy, the local policy must already have
                            // the devName and sharing items that the server sets, or the setters
                            // below throw NullPointerException.
                            if (fetchedPolicy != null && fetchedPolicy.getPolicy() != null) {
                                BraravikPolicysJson.BraravikPolicyItemJson devNamePolicy = fetchedPolicy.getPolicy().getDevName();
                                if (devNamePolicy != null) {
                                    if (devNamePolicy.getSetting() != null) {
                                        policy.getPolicy().getDevName().setSetting(devNamePolicy.getSetting());
                                        changed = true;
                                    }

                                    if (devNamePolicy.getMode() != null) {
                                        policy.getPolicy().getDevName().setMode(devNamePolicy.getMode());
                                        changed = true;
                                    }
                                }

                                BraravikPolicysJson.BraravikPolicyItemJson sharingPolicy = fetchedPolicy.getPolicy().getSharing();
                                if (sharingPolicy != null) {
                                    if (sharingPolicy.getSetting() != null) {
                                        // Both settings must be decimal integer strings, or
                                        // Integer.valueOf throws NumberFormatException. updateMode
                                        // is the server's value and serverMode is the local one
                                        // before it is overwritten. A local value at NOT_SHARED's
                                        // ordinal with a server value above it sets fetchToken. A
                                        // server value equal to that ordinal sets removeToken
                                        // whatever the local value. Two values both above it set
                                        // neither.
                                        int updateMode = Integer.valueOf(sharingPolicy.getSetting());
                                        int serverMode = Integer.valueOf(policy.getPolicy().getSharing().getSetting());
                                        if (updateMode > BraravikPolicysJson.BraravikPolicyItemJson.SHARING_SETTINGS.NOT_SHARED.ordinal() && serverMode == BraravikPolicysJson.BraravikPolicyItemJson.SHARING_SETTINGS.NOT_SHARED.ordinal()) {
                                            fetchToken = true;
                                        } else if (updateMode == BraravikPolicysJson.BraravikPolicyItemJson.SHARING_SETTINGS.NOT_SHARED.ordinal()) {
                                            removeToken = true;
                                        }

                                        policy.getPolicy().getSharing().setSetting(sharingPolicy.getSetting());
                                        changed = true;
                                    }

                                    if (sharingPolicy.getMode() != null) {
                                        policy.getPolicy().getSharing().setMode(sharingPolicy.getMode());
                                        changed = true;
                                    }
                                }
                                // readonly is set whenever anything was merged, and this class
                                // never clears it.
                                if (changed) {
                                    policy.setReadonly(true);
                                }

                                // The three follow-ups are exclusive, so at most one request is
                                // sent per reply. A reply that both enables sharing and changes
                                // other items sends only the token request now and leaves the
                                // policy resend to the 20200 branch of STATE_TOKEN. The fetchToken
                                // and removeToken paths are not gated by resent.
                                if (fetchToken) {
                                    if (serviceToken != null) {
                                        sendRequest(STATE_TOKEN, new NewTokenRequest(getContext(), serviceToken.getCategory(), serviceToken.getMode(), serviceToken.getKind(), serviceToken.getStatusToInt(), serviceToken.getToken()));
                                    }
                                    // fetch new token
                                } else if (removeToken) {
                                    // remove token
                                    if (serviceToken != null && !TextUtils.isEmpty(serviceToken.getToken())) {
                                        sendRequest(STATE_ACTIVATE, new RemoveTokenRequest(getContext(), serviceToken.getToken()));
                                    }
                                } else if (changed && !resent) {
                                    resent = true;
                                    sendRequest(1, new PolicyRequest(getContext(), policy));
                                }
                            }
                            // Runs right after any follow-up has been queued, with this step's own
                            // arguments.
                            return super.onResponse(step, result, response);
                        }

                        // These six codes wait two seconds before parseMessages; a 20200 reply
                        // never reaches parseMessages.
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                        case 42404: {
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

            case STATE_TOKEN: {
                if (result == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int apiErrCode = response.getResult();
                    resetCommands(response.getCommands());
                    String message = response.getMessages();
                    String data = response.getData();

                    // On 20200 the token list is kept. If the earlier merge changed the policy,
                    // the policy is sent again under step 1 with resent set, so the direct resend
                    // in step 1 is skipped when that reply is merged.
                    switch (apiErrCode) {
                        case 20200: {
                            serviceTokens = NumberAdapters.getGson().fromJson(data, BraravikServiceTokensJson.class);
                            if (changed) {
                                resent = true;
                                sendRequest(1, new PolicyRequest(getContext(), policy));
                            }
                            return super.onResponse(step, result, response);
                        }

                        // The token steps delay on 40402 and 40416 but not on 40422 or 42404,
                        // unlike step 1.
                        case 40402:
                        case 40416:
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
            case STATE_ACTIVATE: {
                if (result == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int apiErrCode = response.getResult();
                    resetCommands(response.getCommands());
                    String message = response.getMessages();
                    String data = response.getData();
                    // On 20200 serviceToken is cleared, so a later removal from this task finds no
                    // token and sends nothing. The policy is then resent under the same rule as in
                    // STATE_TOKEN.
                    switch (apiErrCode) {
                        case 20200:
                            serviceToken = null;
                            if (changed) {
                                resent = true;
                                sendRequest(1, new PolicyRequest(getContext(), policy));
                            }
                            return super.onResponse(step, result, response);
                        case 40402:
                        case 40416:
                        case 40417:
                        case 41401:
                        case 41403:
                        case 41404:
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            break;
                    }

                    parseMessages(message);
                }

                break;
            }
        }

        // Also reached for steps other than 0 to 3 and for failed or non-200 replies, which are
        // passed on unread.
        return super.onResponse(step, result, response);
    }
}
