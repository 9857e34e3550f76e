package braravik.core;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import app.crypto.CipherConfig;
import com.galsario.braravik.json.BraravikCustomHttpHeader;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLSocketFactory;

/**
 * The v3 client context: who the device is, which server it talks to and how it signs its
 * requests. Requests and tasks read it when they are built; BraravikContextWrapper sets it side by
 * side with the v2 {@link app.braravik.config.ApiConfig}, so several getters give one value under
 * the names their callers use.
 */
public class Account2 {

    public static final int DEFAULT_TIMEOUT_MS = 15000;

    /** The server's kind of service; the names are ApiConfig.ServerType's. */
    public enum ServerKind {
        SRC, SRS, SMC, SMX, ASRS
    }

    /** The product the device signs in as; the names are ApiConfig.Product's. */
    public enum SessionMode {
        STP, STB, STE, STA, STV, STL, WB2, STG_RMC, GH360, SOS, RMM
    }

    /** The service region; the names are ApiConfig.Region's. */
    public enum ConnectionMode {
        galsario2, business
    }

    /** What the sign-in requests send as the device's platform. */
    public static class DeviceInfo {
        public int osType = DeviceType.ANDROID.category;
    }

    /** Hardware address sent with device registration. */
    public String macAddress;

    private String scheme = "https";
    private String host;
    private int port = -1;

    private String deviceUuid;
    private String deviceName;
    private String email;
    private String password;
    private String version = "";
    private String productName = "";
    private String platformVersion = Build.VERSION.RELEASE;
    private String model = Build.MODEL;
    private String osName = "Android";
    private final DeviceInfo deviceInfo = new DeviceInfo();

    private String authToken;
    private String sessionToken;
    private BraravikCustomHttpHeader headers;
    private CipherConfig cipherConfig;

    private boolean secure;
    private ServerKind serverKind;
    private SessionMode sessionMode;
    private ConnectionMode connectionMode;

    private String hostAddress;
    private int hostPort;

    private int connectTimeout = DEFAULT_TIMEOUT_MS;
    private int readTimeout = DEFAULT_TIMEOUT_MS;
    private boolean useProxy;
    private PasswordAuthentication proxyCredentials;
    private boolean keepConnection;
    private SSLSocketFactory sslSocketFactory;

    private long startUptime = SystemClock.uptimeMillis();

    private Account2() {
    }

    // Server

    /**
     * Takes "scheme://host[:port]" or a bare host, which gets https. Null clears the server.
     */
    public synchronized void setServerUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            scheme = "https";
            host = null;
            port = -1;
            return;
        }
        String text = url.trim();
        if (!text.contains("://")) {
            text = "https://" + text;
        }
        try {
            URI uri = new URI(text);
            scheme = uri.getScheme();
            host = uri.getHost();
            port = uri.getPort();
        } catch (URISyntaxException e) {
            host = null;
            port = -1;
        }
    }

    public synchronized String getScheme() {
        return scheme;
    }

    public synchronized String getHost() {
        return host;
    }

    public synchronized int getPort() {
        return port;
    }

    /** A redirect moved the server to this host: later requests go there. */
    public synchronized void setLastMessage(String redirectHost) {
        if (redirectHost != null && !redirectHost.isEmpty()) {
            host = redirectHost;
        }
    }

    /** A redirect moved the server to this port: later requests go there. */
    public synchronized void setLastMessageCode(int redirectPort) {
        port = redirectPort;
    }

    /** Sends this context's requests to another host, as the relay front end does. */
    public synchronized void setProxyHost(String proxyHost) {
        setLastMessage(proxyHost);
    }

    // Device

    public String getDevUuid() {
        return deviceUuid;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public String getDeviceId() {
        return deviceUuid;
    }

    /** The key a device's link to the relay is dropped by: the device uuid. */
    public String getSessionKey() {
        return deviceUuid;
    }

    /** The device uuid; BraravikContextWrapper pairs it with ApiConfig.uuid. */
    public void setDeviceUuid(String uuid) {
        deviceUuid = uuid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getName() {
        return deviceName;
    }

    public String getRegion() {
        return deviceName;
    }

    /** The device name; BraravikContextWrapper pairs it with ApiConfig.deviceName. */
    public void setDeviceName(String name) {
        deviceName = name;
    }

    public DeviceType getDeviceType() {
        return DeviceType.ANDROID;
    }

    public DeviceType getOs() {
        return DeviceType.ANDROID;
    }

    public DeviceType getSettings() {
        return DeviceType.ANDROID;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public String getOsVersion() {
        return platformVersion;
    }

    /** The Android release; BraravikContextWrapper pairs it with ApiConfig.systemVersion. */
    public void setApiKey(String release) {
        platformVersion = release;
    }

    public String getOsName() {
        return osName;
    }

    public String getModel() {
        return model;
    }

    public String getProductName() {
        return productName;
    }

    /** The product token; BraravikContextWrapper pairs it with ApiConfig.productCode. */
    public void setServerName(String name) {
        productName = name != null ? name : "";
    }

    /**
     * The device uuid, which the streamer's session manager is set up with; BraravikContextWrapper
     * reads ApiConfig.uuid for it on the XML side.
     */
    public String getVersion() {
        return deviceUuid != null ? deviceUuid : "";
    }

    public String getUserAgent() {
        return version;
    }

    /** The app version; BraravikContextWrapper pairs it with ApiConfig.clientVersion. */
    public void setUserAgent(String appVersion) {
        version = appVersion != null ? appVersion : "";
    }

    public long getStartUptime() {
        return startUptime;
    }

    public long getStartTime() {
        return startUptime;
    }

    // Account

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return email;
    }

    /** The sign-in e-mail; BraravikContextWrapper pairs it with ApiConfig.username. */
    public void setUsername(String login) {
        email = login;
    }

    public String getPassword() {
        return password;
    }

    /** The sign-in password; BraravikContextWrapper pairs it with ApiConfig.password. */
    public void setPassword(String secret) {
        password = secret;
    }

    public CipherConfig getCipherConfig() {
        return cipherConfig;
    }

    public void setListener(CipherConfig config) {
        cipherConfig = config;
    }

    /** The sign-in's auth token, sent as "T1 token" by every later request. */
    public synchronized void setAuthToken(String token) {
        authToken = token;
    }

    public synchronized String getAccept() {
        return authToken;
    }

    /** A stored session token, used before a sign-in gives an auth token. */
    public synchronized void setSessionToken(String token) {
        sessionToken = token;
    }

    public synchronized String getAccessToken() {
        return sessionToken;
    }

    public synchronized String getSession() {
        return sessionToken;
    }

    public synchronized String getSessionId() {
        return sessionToken;
    }

    /** No token type is held, so requests never sign with "type userAgent". */
    public String getReferer() {
        return null;
    }

    public BraravikCustomHttpHeader getHeaders() {
        return headers;
    }

    public void setCustomHeader(BraravikCustomHttpHeader header) {
        headers = header;
    }

    public boolean isEnabled() {
        return secure;
    }

    public void setSecure(boolean on) {
        secure = on;
    }

    public String getServerKind() {
        return serverKind != null ? serverKind.name() : null;
    }

    public void setServerKind(ServerKind kind) {
        serverKind = kind;
    }

    public void setSessionMode(SessionMode mode) {
        sessionMode = mode;
    }

    public void setConnectionMode(ConnectionMode mode) {
        connectionMode = mode;
    }

    // On-premises gateway

    public String getHostAddr() {
        return hostAddress;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getServerAddress() {
        return hostAddress;
    }

    public void setHostAddress(String address) {
        hostAddress = address;
    }

    public int getHostPort() {
        return hostPort;
    }

    public int getServerPort() {
        return hostPort;
    }

    // Connection

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /** Whether requests go through the system proxy. */
    public boolean getProxyHost() {
        return useProxy;
    }

    /** The proxy's credentials. */
    public PasswordAuthentication getProxyPort() {
        return proxyCredentials;
    }

    public boolean isKeepConnection() {
        return keepConnection;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    /** Requests use a factory of their own only while one is set (HttpClientBase's keep-connection). */
    public void setSslSocketFactory(SSLSocketFactory factory) {
        sslSocketFactory = factory;
        keepConnection = factory != null;
    }

    public static class Builder {
        private final Account2 account = new Account2();

        public Builder(Context context) {
        }

        public Builder(Account2 from) {
            synchronized (from) {
                account.macAddress = from.macAddress;
                account.scheme = from.scheme;
                account.host = from.host;
                account.port = from.port;
                account.deviceUuid = from.deviceUuid;
                account.deviceName = from.deviceName;
                account.email = from.email;
                account.password = from.password;
                account.version = from.version;
                account.productName = from.productName;
                account.platformVersion = from.platformVersion;
                account.model = from.model;
                account.osName = from.osName;
                account.authToken = from.authToken;
                account.sessionToken = from.sessionToken;
                account.headers = from.headers;
                account.cipherConfig = from.cipherConfig;
                account.secure = from.secure;
                account.serverKind = from.serverKind;
                account.sessionMode = from.sessionMode;
                account.connectionMode = from.connectionMode;
                account.hostAddress = from.hostAddress;
                account.hostPort = from.hostPort;
                account.connectTimeout = from.connectTimeout;
                account.readTimeout = from.readTimeout;
                account.useProxy = from.useProxy;
                account.proxyCredentials = from.proxyCredentials;
                account.keepConnection = from.keepConnection;
                account.sslSocketFactory = from.sslSocketFactory;
                account.startUptime = from.startUptime;
            }
        }

        public Builder setUsername(String username) {
            account.email = username;
            return this;
        }

        public Builder setPassword(String password) {
            account.password = password;
            return this;
        }

        public Builder setUuid(String uuid) {
            account.deviceUuid = uuid;
            return this;
        }

        /** The device name, which BraravikContextWrapper reads back as its region. */
        public Builder setRegion(String region) {
            account.deviceName = region;
            return this;
        }

        public Account2 build() {
            return account;
        }
    }
}
