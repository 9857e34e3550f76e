/*
 * Drives a chained sign-in and server registration for an Account2 context. Step 0 sends a
 * sign-in. A successful sign-in stores the auth token and sends a registration, and a successful
 * registration sends a heartbeat whose reply is kept for getHeartbeat. onResponse handles each
 * reply under the step constant its request was sent with, so the normal path is 0, STEP_NOTIFY,
 * STEP_VERIFY, STEP_RETRY. An HTTP 500 sign-in branches to a backend status query at
 * STEP_HEARTBEAT, which either stores a crisis notice for getNotification or goes on to
 * registration.
 */
package app.braravik.task;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.galsario.braravik.json.BraravikHeartbeatJson;
import com.galsario.braravik.json.BraravikNetworkInterfaceJson;
import com.galsario.braravik.json.BraravikNotificationJson;
import com.galsario.braravik.json.BraravikServerJson;
import com.galsario.braravik.json.BraravikVerifyJson;
import com.galsario.remote.braravik2.xml.BraravikSystemcrisis;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.BeStatusRequest;
import app.net.request.SigninRequest;
import braravik.request.HeartbeatRequest;
import braravik.request.InitSrsRequest;

public class ConnectStateHandler extends BraravikTask {
    public static final int MODE_LOGIN = 0x10;

    public static final int MODE_SERVER = 0x11;

    public static final int MODE_HEARTBEAT = 0x12;

    /**
     * response to the server registration
     */
    private static final int STEP_VERIFY = 1;

    /**
     * response to the sign-in request
     */
    private static final int STEP_NOTIFY = 2;

    /**
     * response to the backend status query
     */
    private static final int STEP_HEARTBEAT = 4;

    /**
     * response to the heartbeat
     */
    private static final int STEP_RETRY = 5;

    /**
     * Passed as the flag of every SigninRequest this handler sends; nothing here changes it from
     * true.
     */
    private boolean enabled = true;
    /**
     * These three are read only when serverInfo is null, where they are copied into the
     * registration payload built after a successful sign-in.
     */
    private int forceAuth;
    private long capability;
    private ArrayList<BraravikNetworkInterfaceJson> networkInterfaces;
    /**
     * When non-null it is sent as the registration payload; when null, onResponse builds one from
     * the fields above.
     */
    private BraravikServerJson serverInfo;

    /**
     * Stays null until a heartbeat reply with result 20200 is parsed.
     */
    private BraravikHeartbeatJson heartbeat;
    /**
     * Set only when a status query, sent after an HTTP 500 sign-in, returns a readable XML body.
     */
    private BraravikSystemcrisis systemcrisis;
    /**
     * Taken from a sign-in reply with result 20200; it can still be null if that payload has no
     * user.
     */
    private BraravikVerifyJson.BraravikUserJson user;

    /**
     * Makes fixed-length ids whose characters are drawn uniformly and independently from a
     * 36-character alphabet.
     */
    private static class RandomIdGenerator {
        private final static char[] ALPHABET;

        static {
            // Digits first, then lowercase letters, giving 10 + 26 = 36 characters, so index 0 is
            // '0' and index 10 is 'a'.
            StringBuilder sb = new StringBuilder();
            for (char ch = Character.valueOf('0'); ch <= Character.valueOf('9'); ch++) {
                sb.append(ch);
            }
            for (char ch = 'a'; ch <= Character.valueOf('z'); ch++) {
                sb.append(ch);
            }
            ALPHABET = sb.toString().toCharArray();
        }

        private final Random random = new Random();
        private final char[] buffer;

        public RandomIdGenerator(int length) {
            if (length < 1) {
                throw new IllegalArgumentException("length < 1: " + length);
            }
            // One buffer is allocated per instance and refilled on every generate call.
            this.buffer = new char[length];
        }

        public String generate() {
            for (int idx = 0; idx < buffer.length; ++idx) {
                // nextInt(36) returns 0 to 35, so every alphabet character can appear; for length
                // 8 there are 36^8 possible ids.
                buffer[idx] = ALPHABET[this.random.nextInt(ALPHABET.length)];
            }
            // The String constructor copies the buffer, so an id already returned is not altered
            // by later generate calls.
            return new String(buffer);
        }
    }

    /**
     * process from braravik server registrations
     *
     * @param context Account2 instance to hold all information
     */
    public ConnectStateHandler(final Account2 context, final BraravikServerJson serverJson) {
        // The given server description is registered after sign-in.
        super(context);
        serverInfo = serverJson;
    }

    public ConnectStateHandler(final Account2 context,
                               final int forceAuth,
                               final long capability,
                               final ArrayList<BraravikNetworkInterfaceJson> networkInterfaces) {
        // No server description is given, so one is assembled after sign-in from these values.
        super(context);
        this.forceAuth = forceAuth;
        this.capability = capability;
        this.networkInterfaces = networkInterfaces;
    }

    /**
     * Reads two hex digits per byte, so "ff01" gives {-1, 1}; with an odd length the last digit is
     * dropped ("abc" gives one byte, 0xab), and a pair that is not hex makes Integer.parseInt
     * throw NumberFormatException.
     */
    public static byte[] hexToBytes(final String hex) {
        int len = hex.length() / 2;
        byte[] bytes = new byte[len];

        for (int idx = 0; idx < len; ++idx) {
            int st = idx * 2;
            // The cast keeps the low 8 bits, so "ff" parses to 255 and is stored as -1.
            bytes[idx] = (byte) Integer.parseInt(hex.substring(st, st + 2), 16);
        }
        return bytes;
    }

    /**
     * Masking with 0xff stops negative bytes from sign-extending, so (byte) -1 prints as "ff". The
     * output is lowercase with two digits per byte, and an empty or null array (a hardware
     * address the platform withholds) gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < bytes.length; ++idx) {
            sb.append(String.format("%02x", bytes[idx] & 0xff));
        }
        return sb.toString();
    }

    /**
     * Builds one registration entry per usable IPv4 address, so an interface with two such
     * addresses gives two entries sharing name and MAC.
     */
    public static ArrayList listLocalInterfaces(int serverPort) {
        ArrayList<BraravikNetworkInterfaceJson> nwlist = new ArrayList<>();
        BraravikNetworkInterfaceJson braravikNetworkInterfaceJson;
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            while (nifs.hasMoreElements()) {
                NetworkInterface nif = nifs.nextElement();
                Enumeration<InetAddress> inAddrs = nif.getInetAddresses();
                while (inAddrs.hasMoreElements()) {
                    InetAddress inAddr = inAddrs.nextElement();
                    // Loopback, link-local and wildcard addresses are skipped because another
                    // device could not use them to reach this one.
                    if (!(inAddr.isLoopbackAddress() || inAddr.isLinkLocalAddress() || inAddr.isAnyLocalAddress())) {
                        if (inAddr instanceof Inet4Address) {
                            Inet4Address ip4Addr = (Inet4Address) inAddr;
                            braravikNetworkInterfaceJson = new BraravikNetworkInterfaceJson();
                            braravikNetworkInterfaceJson.setIpAddr(ip4Addr.getHostAddress());
                            // A null or empty hardware address becomes "" through bytesToHex.
                            braravikNetworkInterfaceJson.setMacAddr(bytesToHex(nif.getHardwareAddress()));
                            braravikNetworkInterfaceJson.setName(nif.getName());
                            braravikNetworkInterfaceJson.setPort(serverPort);
                            // Every entry is tagged WLAN, whatever kind of interface it came from.
                            braravikNetworkInterfaceJson.setKind(BraravikNetworkInterfaceJson.Type.WLAN.name());

                            nwlist.add(braravikNetworkInterfaceJson);
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // Entries gathered before the exception are still returned; the list is empty if
            // nothing was gathered.
            logger.error("Exception\n", e);
        }
        return nwlist;
    }

    /**
     * @return HeartbeatJson instance if available
     */
    public BraravikHeartbeatJson getHeartbeat() {
        return heartbeat;
    }

    /**
     * @return BraravikNotificationJson instance if available
     */
    public BraravikNotificationJson getNotification() {
        // A new wrapper is built on every call; the result stays null unless a status query was
        // parsed.
        return systemcrisis != null ? new BraravikNotificationJson(systemcrisis.getInfo()) : null;
    }

    /**
     * @return BraravikUserJson instance
     */
    public BraravikVerifyJson.BraravikUserJson getUser() {
        return user;
    }

    @Override
    protected boolean onResponse(final int step, HttpClientBase.ResultCode code, final HttpClientBase.Response resp) {
        // The step selects the reply being handled, and most cases end in the base onResponse with
        // a possibly changed code.
        switch (step) {
            case 0:
                // first step: sign in
                sendRequest(STEP_NOTIFY, new SigninRequest(getContext(), enabled));
                break;
            case STEP_VERIFY: {
                // On transport failure or a non-200 status, the reply goes to the base handler
                // unread, with its code unchanged.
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
                        // Uptime is sent in whole seconds; for example 125400 ms now minus 5000 ms
                        // at start gives 120400 ms, which integer division turns into 120.
                        sendRequest(STEP_RETRY, new HeartbeatRequest(getContext(), (SystemClock.uptimeMillis() - getContext().getStartUptime()) / 1000));
                        // Returning here skips parseMessages, which only runs for result codes
                        // other than 20200.
                        return super.onResponse(step, code, resp);
                    case 40417:
                    case 40422:
                    case 41401:
                    case 41403:
                    case 41404:
                        try {
                            // For these result codes the handler thread blocks for two seconds
                            // before the messages are parsed.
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
            case STEP_NOTIFY:
                // A transport failure goes straight to the base handler, and no status query is
                // tried.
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
                try {
                    int errno = resp.getResult();
                    String msg = resp.getMessages();
                    parseAndAddCommand(resp.getCommands());

                    String data = resp.getData();
                    Gson gson = NumberAdapters.getGson();
                    switch (errno) {
                        case 20200: {
                            // NumberAdapters supplies the Gson instance used for every JSON
                            // payload in this class.
                            BraravikVerifyJson json = gson.fromJson(data, BraravikVerifyJson.class);
                            user = json.getUser();
                            // The stored token is replaced only when the reply carries a non-empty
                            // one.
                            if (user != null && !TextUtils.isEmpty(user.getAuthToken())) {
                                getContext().setAuthToken(user.getAuthToken());
                            }
                            json.getNotifications();
                            // A description supplied to the constructor is sent as it is;
                            // otherwise one is built from the device context and the constructor's
                            // values.
                            if (serverInfo != null) {
                                sendRequest(STEP_VERIFY, new InitSrsRequest(getContext(), serverInfo));
                            } else {
                                long capability = this.capability;

                                final Account2 context = getContext();
                                BraravikServerJson srvJson = new BraravikServerJson();
                                srvJson.setCapability(capability);
                                srvJson.setDevUuid(getContext().getDevUuid());
                                srvJson.setName(getContext().getName());
                                srvJson.setOs(context.getOs());
                                // A new random 8-character sub id is made for each registration
                                // built here.
                                srvJson.setSubUuid(new RandomIdGenerator(8).generate());
                                srvJson.setUptime((SystemClock.uptimeMillis() - getContext().getStartUptime()) / 1000);

                                BraravikServerJson.BraravikServerExtraInfoJson extra = new BraravikServerJson.BraravikServerExtraInfoJson();
                                extra.setOs(context.getOs());
                                extra.setForceAuth(forceAuth);
                                extra.setCapability(capability);

                                srvJson.setExtraInfo(extra);
                                // The list is attached as given, so a null list from the
                                // constructor stays null in the payload.
                                srvJson.setNetworkInterfaces(networkInterfaces);

                                sendRequest(STEP_VERIFY, new InitSrsRequest(getContext(), srvJson));
                            }
                            // The registration has been sent, so this returns and skips
                            // parseMessages.
                            return super.onResponse(step, code, resp);
                        }
                        case 31301: {
                            // Result 31301 returns to the base handler without calling
                            // parseMessages.
                            BraravikVerifyJson json = gson.fromJson(data, BraravikVerifyJson.class);
                            BraravikVerifyJson.BraravikXauthJson xauth = json.getXauth();
                            return super.onResponse(step, code, resp);
                        }
                        case 40402:
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                            try {
                                // 40402 appears only in this list; the registration case does not
                                // pause on it.
                                Thread.sleep(2000L);
                            } catch (InterruptedException ex) {
                            }
                            break;
                        default:
                            break;
                    }
                    parseMessages(msg);
                } catch (Exception e) {
                    // Gson parse errors land here; so does an empty payload, because fromJson
                    // returns null and json.getUser then throws. In both cases the reply goes on
                    // to the base handler with its code unchanged.
                    logger.error("Exception\n", e);
                }
                break;
            case STEP_HEARTBEAT:
                if (code == HttpClientBase.ResultCode.HTTP_RESULT_SUCC &&
                        HttpURLConnection.HTTP_OK == resp.getStatusCode()) {
                    // A new Persister is built for each status reply.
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
                    // When the status query itself fails, a registration with no server
                    // description is sent, and the reply is passed on as a success.
                    sendRequest(STEP_VERIFY, new InitSrsRequest(getContext(), null));
                    code = HttpClientBase.ResultCode.HTTP_RESULT_SUCC;
                }
                break;
            case STEP_RETRY: {
                if (code != HttpClientBase.ResultCode.HTTP_RESULT_SUCC ||
                        HttpURLConnection.HTTP_OK != resp.getStatusCode()) {
                    break;
                }
                int errno = resp.getResult();
                String msg = resp.getMessages();
                parseAndAddCommand(resp.getCommands());

                String data = resp.getData();
                // Only result 20200 replaces the stored heartbeat; any other result has its
                // messages parsed instead.
                if (errno != 20200) {
                    parseMessages(msg);
                } else {
                    heartbeat = NumberAdapters.getGson().fromJson(data, BraravikHeartbeatJson.class);
                }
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
