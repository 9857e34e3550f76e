/*
 * Collects connection settings through the nested Builder. The ApiConfig constructor validates the
 * required fields and derives the login credentials and the user agent string. toBuilder copies a
 * config back into a Builder so a changed copy can be built. The final fields are fixed after
 * construction, but trustAll, debug, secure, platform, label and socketFactory are public and can
 * be reassigned later. The enum constants are stored as their name() strings.
 */
package app.braravik.config;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiConfig {

  public final static String API_PATH = "/api/braravik/v2/";
  private final Logger logger = LoggerFactory.getLogger("ST-Braravik");
  public final String username;
  public final String password;
  public final String deviceName;
  public final byte[] deviceKey;
  public final boolean verbose;
  public final String clientVersion;
  public final String systemVersion;
  public final String productCode;
  public final String region;
  public final String serviceType;
  public final String uuid;
  public final String language;
  public final PasswordAuthentication proxyCredentials;
  public final URI serverUri;
  public final PasswordAuthentication credentials;
  public final String userAgent;
  public boolean trustAll = false;
  public boolean debug = false;
  public boolean secure = false;
  public String platform;
  public String label;
  public SSLSocketFactory socketFactory;

  /**
   * This throws IllegalArgumentException if deviceName, clientVersion, uuid or systemVersion is
   * null, and it checks them in that order.
   */
  public ApiConfig(Builder builder) {

    username = builder.username;
    password = builder.password;

    deviceName = builder.deviceName;
    if (deviceName == null) {
      throw new IllegalArgumentException("Device name should not be NULL");
    }
    deviceKey = builder.deviceKey;

    clientVersion = builder.clientVersion;
    if (clientVersion == null) {
      throw new IllegalArgumentException("Client version should not be NULL");
    }
    uuid = builder.uuid;
    if (uuid == null) {
      throw new IllegalArgumentException("UUID should not be NULL");
    }
    verbose = builder.verbose;
    systemVersion = builder.systemVersion;
    if (systemVersion == null) {
      throw new IllegalArgumentException("System version should not be NULL");
    }
    productCode = builder.productCode;
    region = builder.region;
    serviceType = builder.serviceType;
    serverUri = builder.serverUri;

    language = builder.language;

    // proxyCredentials comes from Builder.setCredentials. It is separate from credentials, which
    // is built below from username and password.
    proxyCredentials = builder.credentials;

    trustAll = builder.trustAll;

    secure = builder.secure;

    debug = builder.debug;

    socketFactory = builder.socketFactory;

    // A null password becomes an empty char array, so credentials always exists.
    credentials = new PasswordAuthentication(username, password != null ? password.toCharArray() : new char[0]);

    // The null check on clientVersion above guarantees that buildUserAgent, which calls replaceAll
    // on it, has a value.
    userAgent = builder.buildUserAgent();
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public Builder toBuilder() {
    return new Builder(this);
  }

  public URI getServerUri() {
    return serverUri;
  }

  /**
   * The comparison is case-sensitive against the stored string; with the defaults,
   * isProduct("STP") is true and isProduct("stp") is false.
   */
  public boolean isProduct(String productCode) {
    return this.productCode.equals(productCode);
  }

  public enum Product {
    STP, STB, STE, STA, STV, STL, WB2, STG_RMC, GH360, SOS, RMM
  }

  public enum Region {
    galsario2, business
  }

  public enum ServerType {
    SRC, SRS, SMC, SMX, ASRS
  }

  /**
   * The defaults are empty username and password, product STP, region galsario2, service SRS and
   * platform "android". The required fields stay null until they are set.
   */
  public static class Builder {
    private String username;
    private String password;

    private String deviceName;
    private String platform;

    private byte[] deviceKey;
    private boolean verbose;
    private String language;
    private String clientVersion;
    private String uuid;
    private String systemVersion;
    private String productCode;
    private String region;
    private String serviceType;

    private PasswordAuthentication credentials;
    private URI serverUri;
    private boolean trustAll;
    private boolean secure;
    private boolean debug;
    private SSLSocketFactory socketFactory;

    public Builder() {
      username = "";
      password = "";
      language = null;
      uuid = null;
      verbose = false;
      trustAll = false;
      clientVersion = null;
      systemVersion = null;

      productCode = Product.STP.name();
      region = Region.galsario2.name();
      serviceType = ServerType.SRS.name();
      debug = false;
      secure = false;
      platform = "android";
    }

    /**
     * this() first applies the defaults, and then each listed field is overwritten from the
     * config.
     */
    public Builder(ApiConfig config) {
      this();
      username = config.username;
      password = config.password;
      deviceName = config.deviceName;
      deviceKey = config.deviceKey;
      verbose = config.verbose;
      clientVersion = config.clientVersion;
      uuid = config.uuid;
      systemVersion = config.systemVersion;
      productCode = config.productCode;
      region = config.region;
      serviceType = config.serviceType;
      language = config.language;
      credentials = config.proxyCredentials;
      trustAll = config.trustAll;
      secure = config.secure;
      debug = config.debug;
      serverUri = config.serverUri;
      socketFactory = config.socketFactory;
    }


    public Builder setPlatform(String platform) {
      this.platform = platform;
      return this;
    }

    public Builder setClientVersion(String version) {
      clientVersion = version;
      return this;
    }

    /**
     * Unlike most setters, this one returns void and cannot be chained.
     */
    public void setSecure(boolean secure) {
      this.secure = secure;
    }

    public Builder setDeviceName(String deviceName) {
      this.deviceName = deviceName;
      return this;
    }

    public Builder setDeviceKey(byte[] key) {
      deviceKey = key;
      return this;
    }

    /**
     * The enum overloads store name(); the String overloads accept any value unchecked.
     */
    public Builder setServiceType(ServerType type) {
      serviceType = type.name();
      return this;
    }

    public Builder setServiceType(String type) {
      serviceType = type;
      return this;
    }

    public Builder setVerbose(boolean on) {
      verbose = on;
      return this;
    }

    public Builder setSocketFactory(SSLSocketFactory factory) {
      socketFactory = factory;
      return this;
    }

    /**
     * This setter also returns void, so it cannot be chained.
     */
    public void setDebug(boolean on) {
      debug = on;
    }

    public Builder setRegion(Region value) {
      region = value.name();
      return this;
    }

    public Builder setRegion(String value) {
      region = value;
      return this;
    }

    public Builder setProductCode(Product product) {
      productCode = product.name();
      return this;
    }

    public Builder setProductCode(String product) {
      productCode = product;
      return this;
    }

    /**
     * These become proxyCredentials on the built config, not the username and password login.
     */
    public Builder setCredentials(String username, String password) {
      credentials = new PasswordAuthentication(username, password != null ? password.toCharArray() : new char[0]);
      return this;
    }

    public Builder setLanguage(String language) {
      this.language = language;
      return this;
    }

    public Builder setSystemVersion(String version) {
      systemVersion = version;
      return this;
    }

    public Builder setServerUrl(String url) throws MalformedURLException, URISyntaxException {
      serverUri = (new URL(url)).toURI().resolve(API_PATH);
      return this;
    }

    public Builder setServerUrl(final String scheme, final String host, final int port) throws MalformedURLException, URISyntaxException {
      serverUri = new URL(scheme, host, port, API_PATH).toURI();
      return this;
    }

    public Builder setUuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    public ApiConfig build() {
      return new ApiConfig(this);
    }

    public PasswordAuthentication getCredentials() {
      return credentials;
    }

    public String buildUserAgent() {
      // Letters become zeros. For example, "5.4b2" becomes "5.402", giving "SRS/5.402 galsario2
      // android STP" with the defaults.
      String strippedVersion = clientVersion.replaceAll("[a-zA-Z]","0");
      // trim only removes whitespace at the ends, for example the trailing space left when
      // productCode is empty; a null component appears as "null".
      return String.format("%s/%s %s %s %s", serviceType, strippedVersion, region, platform, productCode).trim();
    }

    public boolean isSecure() {
      return secure;
    }

    public boolean isTrustAll() {
      return trustAll;
    }

    public boolean isDebug() {
      return debug;
    }

    public Builder setUsername(String username) {
      this.username = username;
      return this;
    }

    public Builder setPassword(String password) {
      this.password = password;
      return this;
    }

    public Builder(Context context) {
      this();
      // The socket factory uses a 15000 ms handshake timeout and an SSLSessionCache tied to the
      // context, so sessions can be resumed.
      socketFactory = SSLCertificateSocketFactory.getDefault(15000, new SSLSessionCache(context));
    }
  }
}
