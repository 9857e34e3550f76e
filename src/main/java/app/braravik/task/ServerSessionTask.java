/*
 * Runs a server session as a chain of HTTP steps. Each request is sent with a step constant, and
 * the matching case in onResponse handles its reply and usually sends the next request. The usual
 * path is sign-in, then registering a server description, then heartbeat, then policy sync. Policy
 * sync may create or remove a service token before the merged policies are sent again. A 500 on
 * sign-in instead sends a status request, whose XML body is kept as a crisis notification. Replies
 * are kept in fields that callers read through the getters; policies and the service token come in
 * through the setters and must be set before the heartbeat reply for the chain to go further.
 */
package app.braravik.task;

import com.google.gson.Gson;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galsario.braravik.json.BraravikCommandJson;
import com.galsario.braravik.json.BraravikHeartbeatJson;
import com.galsario.braravik.json.BraravikNetworkInterfaceJson;
import com.galsario.braravik.json.BraravikNotificationJson;
import com.galsario.braravik.json.BraravikPolicysJson;
import com.galsario.braravik.json.BraravikPolicysJson.BraravikPolicyItemJson;
import com.galsario.braravik.json.BraravikPolicysJson.BraravikPolicyItemJson.SHARING_SETTINGS;
import com.galsario.braravik.json.BraravikServerJson;
import com.galsario.braravik.json.BraravikServerJson.BraravikServerExtraInfoJson;
import com.galsario.braravik.json.BraravikServiceTokenJson;
import com.galsario.braravik.json.BraravikServiceTokensJson;
import com.galsario.braravik.json.BraravikVerifyJson;
import com.galsario.remote.braravik2.xml.BraravikSystemcrisis;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.BeStatusRequest;
import app.net.request.NewTokenRequest;
import app.net.request.PolicyRequest;
import app.net.request.RemoveTokenRequest;
import app.net.request.SigninRequest;
import braravik.request.HeartbeatRequest;
import braravik.request.InitSrsRequest;

/**
 * Step 0 does not read the response and only sends the first request; every later step checks for
 * HTTP success with status 200 before reading the result code.
 */
public class ServerSessionTask extends BraravikTask {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Braravik");

    public static final int STATE_RETRY_LATER = 16;
    public static final int STATE_FORCE_LOGOFF = 17;
    public static final int STATE_SHARING_CHANGED = 18;

    /**
     * Passed unchanged to SigninRequest.
     */
    private boolean reLogin;

    /**
     * forceAuth, capability and networkInterfaces are set only by the first constructor and are
     * read only when the verify step builds a server description; under the other constructors
     * they stay 0 and null.
     */
    private int forceAuth;
    private long capability;
    private ArrayList<BraravikNetworkInterfaceJson> networkInterfaces;

    /**
     * Set from a 20200 heartbeat reply, before the force-logoff check, so it is kept even when the
     * chain stops there; null until then.
     */
    private BraravikHeartbeatJson heartbeat;

    /**
     * The latest policy reply; only its non-null devName and sharing values are copied into
     * policies.
     */
    private BraravikPolicysJson newPolicies;
    /**
     * Supplied through setPolicies and edited in place by the policy step; while it is null the
     * chain ends after heartbeat.
     */
    private BraravikPolicysJson policies;
    private BraravikServiceTokensJson serviceTokens;
    /**
     * Supplies the category, mode, kind, status and token for the creation request, and the token
     * for the removal request, when sharing turns on or off.
     */
    private BraravikServiceTokenJson serviceToken;
    /**
     * Cleared at each 20200 policy reply and set when any field was copied; the two token steps
     * read it to decide whether to send the merged policies again.
     */
    private boolean policiesChanged;

    private BraravikVerifyJson.BraravikUserJson user;
    /**
     * Parsed from the status reply's XML; getNotification wraps its info.
     */
    private BraravikSystemcrisis systemCrisis;

    private static final int STEP_REGISTER = 1;
    private static final int STEP_VERIFY = 2;

    private static final int STEP_CRISIS = 4;
    private static final int STEP_HEARTBEAT = 5;
    private static final int STEP_POLICY = 6;
    private static final int STEP_SERVICE_TOKENS = 7;
    private static final int STEP_SERVICE_TOKEN_UPDATE = 8;

    /**
     * When true, and a session and server both exist, step 0 skips sign-in and registers the given
     * server directly.
     */
    private final boolean useProvidedServer;
    /**
     * When non-null, the verify step registers this description as is instead of building one.
     */
    private BraravikServerJson server;

    /**
     * Reads two hex digits per byte with base-16 parseInt, so either case works: "0aff" gives {10,
     * -1}, since the cast keeps the low 8 bits of 255. An odd trailing digit is dropped ("0af"
     * gives {10}), and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        final int len = hex.length() / 2;
        final byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            final int startIndex = i * 2;
            bytes[i] = (byte) Integer.parseInt(hex.substring(startIndex, startIndex + 2), 16);
        }
        return bytes;
    }

    /**
     * Lower-case, two digits per byte, so the result is twice the array length, e.g. {10, -1}
     * gives "0aff". A null array, such as a hardware address the platform withholds, gives "".
     */
    public static String bytesToHex(byte[] byteArray) {
        if (byteArray == null) {
            return "";
        }
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < byteArray.length; i++) {
            // & 0xFF yields a value from 0 to 255, so the byte -1 becomes 255 and prints as "ff".
            hexString.append(String.format("%02x", byteArray[i] & 0xFF));
        }
        return hexString.toString();
    }

    /**
     * Adds one entry per IPv4 address that is not loopback, link-local or wildcard, so an
     * interface with two such addresses yields two entries with the same name and MAC. Every entry
     * gets the given port and the WLAN kind, whatever the interface is. A SocketException is
     * logged, and the entries found before it are still returned.
     */
    public static ArrayList listIpv4Interfaces(int port) {
        ArrayList ifs = new ArrayList();

        try {
            BraravikNetworkInterfaceJson intf;
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ( interfaces.hasMoreElements() ) {
                NetworkInterface ni = interfaces.nextElement();
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = addresses.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && !inetAddress.isLinkLocalAddress()
                            && !inetAddress.isAnyLocalAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            Inet4Address inet4Address = (Inet4Address) inetAddress;
                            intf = new BraravikNetworkInterfaceJson();
                            intf.setIpAddr(inet4Address.getHostAddress());
                            intf.setMacAddr(bytesToHex(ni.getHardwareAddress()));
                            intf.setName(ni.getName());
                            intf.setPort(port);
                            intf.setKind(BraravikNetworkInterfaceJson.Type.WLAN.name());

                            ifs.add(intf);
                        }
                    }
                }
            }
        } catch (SocketException e) {
            LOG.error("Exception\n", e);
        }

        return ifs;
    }

    /**
     * Builds fixed-length strings from 36 characters, digits then lower-case letters. generate
     * writes into one buffer field, so concurrent calls on one instance can mix characters; new
     * String copies that buffer, so returned values do not change afterwards.
     */
    private static class RandomStringGenerator {
        private static final char[] ALPHABET;
        static {
            StringBuilder tmp = new StringBuilder();
            for (char ch = '0'; ch <= '9'; ++ch) tmp.append(ch);
            for (char ch = 'a'; ch <= 'z'; ++ch) tmp.append(ch);
            ALPHABET = tmp.toString().toCharArray();
        }

        private final Random random = new Random();
        private final char[] buffer;

        public RandomStringGenerator(int length) {
            if (length < 1) {
                throw new IllegalArgumentException("length < 1: " + length);
            }
            buffer = new char[length];
        }

        public String generate() {
            for (int idx = 0; idx < buffer.length; ++idx) {
                // Each character is uniform over the 36-entry alphabet, so an 8-character string
                // has 36^8, about 2.8 trillion, possible values.
                buffer[idx] = ALPHABET[random.nextInt(ALPHABET.length)];
            }
            return new String(buffer);
        }
    }

    /**
     * Here the server description is built after sign-in from the account, forceAuth, capability
     * and networkInterfaces; server stays null and useProvidedServer false.
     */
    public ServerSessionTask(Account2 context, boolean reLogin, int forceAuth, long capability,
                             ArrayList<BraravikNetworkInterfaceJson> networkInterfaces) {
        super(context);

        this.reLogin = reLogin;
        this.forceAuth = forceAuth;
        this.capability = capability;
        this.networkInterfaces = networkInterfaces;
        this.useProvidedServer = false;
    }

    /**
     * Delegates with useProvidedServer false, so sign-in always runs before the given server is
     * registered.
     */
    public ServerSessionTask(Account2 context, boolean reLogin, BraravikServerJson server) {
        this(context, reLogin, server, false);
    }

    /**
     * forceAuth and capability stay 0 and networkInterfaces null; this matters only when server is
     * null and the verify step builds a description.
     */
    public ServerSessionTask(Account2 context, boolean reLogin, BraravikServerJson server, boolean useProvidedServer) {
        super(context);

        this.reLogin = reLogin;
        this.server = server;
        this.useProvidedServer = useProvidedServer;
    }

    @Override
    protected int defaultErrorState() {
        return 2;
    }

    public BraravikHeartbeatJson getHeartbeat() {
        return heartbeat;
    }

    public BraravikPolicysJson getPolicies() {
        return policies;
    }

    /**
     * Returns a new wrapper on each call, or null until a status reply has been parsed.
     */
    public BraravikNotificationJson getNotification(){
        if (systemCrisis != null)
            return new BraravikNotificationJson(systemCrisis.getInfo());
        return null;
    }
    public BraravikServiceTokensJson getServiceTokens() {
        return serviceTokens;
    }

    public BraravikVerifyJson.BraravikUserJson getUser() {
        return user;
    }

    /**
     * The object is stored, not copied, and the policy step changes its fields, so the caller's
     * reference sees the merged values; it must be set before the heartbeat reply for the policy
     * step to run.
     */
    public void setPolicies(BraravikPolicysJson policies) {
        this.policies = policies;
    }

    /**
     * Needed before a policy reply that turns sharing on or off; otherwise no token request is
     * sent.
     */
    public void setServiceToken(BraravikServiceTokenJson serviceToken) {
        this.serviceToken = serviceToken;
    }

    @Override
    protected boolean onResponse(int step, HttpClientBase.ResultCode resultCode, HttpClientBase.Response response) {
        // rc is what the base class receives at the end; only the crisis step gives it a value
        // other than resultCode.
        HttpClientBase.ResultCode rc = resultCode;
        switch (step) {
            case 0: {
                // A provided server skips sign-in only when a session already exists. If
                // useProvidedServer is false, a given server is still registered, but only after
                // sign-in.
                if (useProvidedServer && getContext().getSession() != null && server != null) {
                    sendRequest(STEP_REGISTER, new InitSrsRequest(getContext(), server));
                } else {
                    sendRequest(STEP_VERIFY, new SigninRequest(getContext(), reLogin));
                }
                break;
            }
            case STEP_REGISTER: {
                // Any other reply sends no request here, which ends the chain; the base class
                // still receives the result.
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int result = response.getResult();
                    // Commands from this reply are added before getLastCommand is read below.
                    parseAndAddCommand(response.getCommands());
                    String messages = response.getMessages();
                    String data = response.getData();

                    switch (result) {
                        case 20200:
                            BraravikCommandJson commandJson = getLastCommand();
                            if (commandJson != null && commandJson.isForceLogOff()) {
                                LOG.warn("force logoff, skip the following API calls");
                                break;
                            }

                            // Milliseconds since the account's start uptime, sent as whole
                            // seconds: 125,900 ms becomes 125 by integer division.
                            long cycleUptime = SystemClock.uptimeMillis() - getContext().getStartUptime();
                            sendRequest(STEP_HEARTBEAT, new HeartbeatRequest(getContext(), cycleUptime / 1000L));
                            break;
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                            // wait a moment before reporting these errors
                            try {
                                // Blocks the thread running onResponse for two seconds.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                // the error is still reported below
                                Thread.currentThread().interrupt();
                            }
                            parseMessages(messages);
                            break;
                        default:
                            // Unlisted result codes are reported at once, with no delay.
                            parseMessages(messages);
                            break;
                    }
                }

                break;
            }
            case STEP_VERIFY: {
                // The do/while(false) lets break skip the remaining checks; only statuses 200 and
                // 500 are acted on.
                do {
                    if (resultCode != HttpClientBase.ResultCode.HTTP_RESULT_SUCC) {
                        break;
                    }

                    if (200 == response.getStatusCode()) {
                        // An exception thrown while handling the 200 reply, including one from
                        // parsing data, is logged, and no further request is sent.
                        try {
                            int result = response.getResult();
                            parseAndAddCommand(response.getCommands());
                            String messages = response.getMessages();
                            String data = response.getData();

                            Gson gson = NumberAdapters.getGson();

                            switch (result) {
                                case 20200:
                                    BraravikVerifyJson verify = gson.fromJson(data, BraravikVerifyJson.class);

                                    user = verify.getUser();
                                    // An empty or missing token leaves the account's stored token
                                    // unchanged.
                                    if (user != null && !TextUtils.isEmpty(user.getAuthToken())) {
                                        getContext().setAuthToken(user.getAuthToken());
                                    }

                                    verify.getNotifications();

                                    BraravikCommandJson commandJson = getLastCommand();
                                    // The token is saved before this check, so a force-logoff
                                    // reply still updates it.
                                    if (commandJson != null && commandJson.isForceLogOff()) {
                                        LOG.warn("force logoff, skip the following API calls");
                                        break;
                                    }

                                    // The given description is sent unchanged, without the uptime
                                    // or random subUuid set below.
                                    if (this.server != null) {
                                        sendRequest(STEP_REGISTER, new InitSrsRequest(getContext(), this.server));
                                        break;
                                    }

                                    BraravikServerExtraInfoJson extraInfo;
                                    Account2 account = getContext();
                                    // This local shadows the field and is not stored in it, so the
                                    // field stays null.
                                    BraravikServerJson server = new BraravikServerJson();
                                    server.setCapability(capability);
                                    server.setDevUuid(getContext().getDevUuid());
                                    server.setName(getContext().getDeviceName());
                                    server.setOs(account.getOs());
                                    // A new eight-character value from the 36-character alphabet
                                    // is generated on every sign-in that reaches here.
                                    server.setSubUuid(new RandomStringGenerator(8).generate());

                                    long cycleUptime = SystemClock.uptimeMillis() - getContext().getStartUptime();
                                    server.setUptime(cycleUptime / 1000L);

                                    extraInfo = new BraravikServerExtraInfoJson();
                                    extraInfo.setOs(account.getOs());
                                    extraInfo.setForceAuth(forceAuth);
                                    extraInfo.setCapability(capability);
                                    server.setExtraInfo(extraInfo);
                                    server.setNetworkInterfaces(networkInterfaces);

                                    sendRequest(STEP_REGISTER, new InitSrsRequest(getContext(), server));
                                    break;
                                case 31301:
                                    BraravikVerifyJson mfaVerify = gson.fromJson(data, BraravikVerifyJson.class);
                                    BraravikVerifyJson.BraravikXauthJson xauth = mfaVerify.getXauth();
                                    break;
                                case 40402:
                                case 40417:
                                case 40422:
                                case 41401:
                                case 41403:
                                case 41404:
                                    // wait a moment before reporting these errors
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        // the error is still reported below
                                        Thread.currentThread().interrupt();
                                    }
                                    parseMessages(messages);
                                    break;
                                default:
                                    parseMessages(messages);
                                    break;
                            }
                        } catch (Exception e) {
                            LOG.error("Exception\n", e);
                        }
                    } else if (500 == response.getStatusCode()) {
                        // A 500 on sign-in sends no messages to parseMessages; it asks for the
                        // backend status, whose reply the crisis step handles.
                        sendRequest(STEP_CRISIS, new BeStatusRequest(getContext()));
                    }
                    break;
                } while (false);
                break;
            }
            case STEP_CRISIS: {
                //解析接口数据
                rc = HttpClientBase.ResultCode.HTTP_RESULT_SUCC;
                // rc is set to success just above only so that resultCode can be compared with it.
                if (resultCode == rc && 200 == response.getStatusCode()) {
                    Serializer serializer = new Persister();
                    try {
                        // Non-strict read: XML elements with no mapping in BraravikSystemcrisis
                        // are ignored rather than failing the parse. A failed parse leaves
                        // systemCrisis unchanged.
                        systemCrisis = serializer.read(BraravikSystemcrisis.class, response.getBody(), false);
                    } catch (Exception e) {
                        LOG.error("Exception\n", e);
                    }
                    // After a 200 status reply, the base class is told this step failed, whether
                    // or not the XML parsed.
                    rc = HttpClientBase.ResultCode.HTTP_RESULT_FAILED;
                } else {
                    // When the status request itself does not succeed, registration is sent with a
                    // null description, and rc stays success.
                    sendRequest(STEP_REGISTER, new InitSrsRequest(getContext(), null));
                    break;
                }
                break;
            }
            case STEP_HEARTBEAT: {
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int result = response.getResult();
                    parseAndAddCommand(response.getCommands());
                    String messages = response.getMessages();
                    String data = response.getData();

                    switch (result) {
                        case 20200:
                            heartbeat = NumberAdapters.getGson().fromJson(data, BraravikHeartbeatJson.class);

                            BraravikCommandJson commandJson = getLastCommand();
                            if (commandJson != null && commandJson.isForceLogOff()) {
                                LOG.warn("force logoff, skip the following API calls");
                                break;
                            }

                            // The policy step runs only when policies were set beforehand.
                            if (policies != null) {
                                sendRequest(STEP_POLICY, new PolicyRequest(getContext(), policies));
                            }
                            break;
                        default:
                            parseMessages(messages);
                            break;
                    }
                }
                break;
            }
            case STEP_POLICY: {
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int result = response.getResult();
                    parseAndAddCommand(response.getCommands());
                    String messages = response.getMessages();
                    String data = response.getData();

                    switch (result) {
                        case 20200:
                            newPolicies = NumberAdapters.getGson().fromJson(data, BraravikPolicysJson.class);
                            // Cleared for each 20200 reply, so the flag reflects only this reply's
                            // fields.
                            this.policiesChanged = false;
                            boolean sharedStateChanged = false;
                            boolean notShared = false;

                            BraravikCommandJson commandJson = getLastCommand();
                            if (commandJson != null && commandJson.isForceLogOff()) {
                                LOG.warn("force logoff, skip the following API calls");
                                break;
                            }

                            // Each non-null setting or mode is copied into the matching item of
                            // policies, which must already hold devName and sharing items. A reply
                            // without a policy block changes nothing and sends no request.
                            if (newPolicies != null && newPolicies.getPolicy() != null) {
                                BraravikPolicyItemJson nameSetting = newPolicies.getPolicy().getDevName();
                                BraravikPolicyItemJson sharingSetting;
                                if (nameSetting != null) {
                                    if (nameSetting.getSetting() != null) {
                                        policies.getPolicy().getDevName().setSetting(nameSetting.getSetting());
                                        this.policiesChanged = true;
                                    }
                                    if (nameSetting.getMode() != null) {
                                        policies.getPolicy().getDevName().setMode(nameSetting.getMode());
                                        this.policiesChanged = true;
                                    }
                                }
                                sharingSetting = newPolicies.getPolicy().getSharing();
                                if (sharingSetting != null) {
                                    if (sharingSetting.getSetting() != null) {
                                        // Settings are numeric strings compared with NOT_SHARED's
                                        // ordinal. Going from NOT_SHARED to a higher value sets
                                        // sharedStateChanged; a new value equal to it sets
                                        // notShared, even if the old value was already equal; a
                                        // change between other values sets neither.
                                        // Integer.valueOf throws NumberFormatException for a null
                                        // or non-numeric string.
                                        int newSharingMode = Integer.valueOf(sharingSetting.getSetting());
                                        int oldSharingMode = Integer.valueOf(policies.getPolicy().getSharing().getSetting());

                                        if (newSharingMode > SHARING_SETTINGS.NOT_SHARED.ordinal() &&
                                            oldSharingMode == SHARING_SETTINGS.NOT_SHARED.ordinal()) {
                                            sharedStateChanged = true;
                                        } else if (newSharingMode == SHARING_SETTINGS.NOT_SHARED.ordinal()) {
                                            notShared = true;
                                        }

                                        // Copied only after the comparison, because oldSharingMode
                                        // must be read before it is overwritten.
                                        policies.getPolicy().getSharing().setSetting(sharingSetting.getSetting());
                                        this.policiesChanged = true;
                                    }
                                    if (sharingSetting.getMode() != null) {
                                        policies.getPolicy().getSharing().setMode(sharingSetting.getMode());
                                        this.policiesChanged = true;
                                    }
                                }

                                if (this.policiesChanged) {
                                    policies.setReadonly(true);
                                }

                                // At most one follow-up is sent: creation when sharing turns on,
                                // removal when it turns off, otherwise the merged policies. The
                                // token steps resend the policies when policiesChanged is set, so
                                // they go out after the token change. With serviceToken null, or
                                // an empty token for removal, nothing is sent.
                                if (sharedStateChanged) {
                                    if (serviceToken != null) {
                                        sendRequest(STEP_SERVICE_TOKENS, new NewTokenRequest(getContext(),
                                                      serviceToken.getCategory(),
                                                      serviceToken.getMode(),
                                                      serviceToken.getKind(),
                                                      serviceToken.getStatusToInt(),
                                                      serviceToken.getToken())
                                        );
                                    }
                                } else if (notShared) {
                                    if (serviceToken != null && !TextUtils.isEmpty(serviceToken.getToken())) {
                                        sendRequest(STEP_SERVICE_TOKEN_UPDATE, new RemoveTokenRequest(getContext(), serviceToken.getToken()));
                                    }
                                } else if (policiesChanged) {
                                    sendRequest(STEP_POLICY, new PolicyRequest(getContext(), policies));
                                }
                           }
                            break;
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                        // 42404 gets the delay only in this step.
                        case 42404:
                            // wait a moment before reporting these errors
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                // the error is still reported below
                                Thread.currentThread().interrupt();
                            }
                            parseMessages(messages);
                            break;
                        default:
                            parseMessages(messages);
                            break;
                    }
                }
                break;
            }
            case STEP_SERVICE_TOKENS: {
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int result = response.getResult();
                    parseAndAddCommand(response.getCommands());
                    String messages = response.getMessages();
                    String data = response.getData();

                    switch (result) {
                        case 20200:
                            // Kept for getServiceTokens; then the merged policies are sent if the
                            // last policy reply copied any field.
                            serviceTokens = NumberAdapters.getGson().fromJson(data, BraravikServiceTokensJson.class);
                            if (policiesChanged) {
                                sendRequest(STEP_POLICY, new PolicyRequest(getContext(), policies));
                            }
                            break;
                        case 40402:
                        case 40416:
                        case 40417:
                        case 41401:
                        case 41403:
                        case 41404:
                            // wait a moment before reporting these errors
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                // the error is still reported below
                                Thread.currentThread().interrupt();
                            }
                            parseMessages(messages);
                            break;
                        default:
                            parseMessages(messages);
                            break;
                    }
                }
                break;
            }
            case STEP_SERVICE_TOKEN_UPDATE: {
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int result = response.getResult();
                    parseAndAddCommand(response.getCommands());
                    String messages = response.getMessages();
                    String data = response.getData();

                    switch (result) {
                        case 20200:
                            // Only result 20200 is handled; other results here are not passed to
                            // parseMessages.
                            BraravikCommandJson commandJson = getLastCommand();
                            if (commandJson != null && commandJson.isForceLogOff()) {
                                LOG.warn("force logoff, skip the following API calls");
                                break;
                            }
                            if (policiesChanged) {
                                sendRequest(STEP_POLICY, new PolicyRequest(getContext(), policies));
                            }
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }

        // rc equals resultCode except after the crisis step.
        return super.onResponse(step, rc, response);
    }

}
