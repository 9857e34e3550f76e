/*
 * Describes one HTTP call as a mutable builder. Fluent setters record the base URI, a path prefix
 * or suffix, query and form parameters, body text, headers and the method, and HttpUrlClient reads
 * them back when it opens a connection. buildUri merges the base URI's query with the encoded
 * query parameters and applies the prefix or suffix to its path. getBodyBytes returns either the
 * explicit body string or the form parameters encoded as ISO-8859-1, and computeDigest signs those
 * same bytes with HMAC-SHA256 for POST and PUT. setUri must be called before buildUri, and it
 * clears any prefix or suffix set earlier.
 */
package app.http;

import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequest {

    public static final String CONTENT_TYPE_XML = "application/xml";
    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    public static final String UTF8_ENCODING = "UTF8";

    private static final String ISO_ENCODING = "ISO-8859-1";

    private static final String PARAM_SEPARATOR = "&";
    private static final String KEY_VALUE_SEPARATOR = "=";

    public enum HttpMethod {GET, POST, PUT, DELETE};

    private String pathPrefix;
    private String pathSuffix;
    private String bodyString;
    private String bodyCharset;
    private String userAgent;
    private String authorization;
    private String acceptLanguage;
    private String apiKey;

    private String host;
    private String contentType;

    private URI uri;

    protected final Logger log = LoggerFactory.getLogger("ST-Braravik");

    /**
     * No setter changes this value. HttpUrlClient uses it as the pause between retries, not as a
     * connection timeout; that timeout is fixed there at 15 seconds.
     */
    private int timeoutMillis = 5 * 1000;
    /**
     * Lists keep insertion order and allow the same name more than once, so calling
     * addQueryParam("a", "1") twice yields a=1&a=1.
     */
    private final List<AbstractMap.SimpleEntry<String,String>> queryParams = new ArrayList();
    private final List<AbstractMap.SimpleEntry<String,String>> formParams = new ArrayList();

    private HttpMethod method = HttpMethod.GET;

    /**
     * Query and form parameters both go through this method, so non-ASCII characters are
     * percent-encoded as ISO-8859-1 bytes: "é" becomes %E9 rather than the UTF-8 %C3%A9.
     */
    private String encodeLatin1Params(List<AbstractMap.SimpleEntry<String,String>> params) throws UnsupportedEncodingException
    {
        return encodeParams(params, ISO_ENCODING);
    }

    /**
     * Builds name=value pairs joined by & in list order. URLEncoder uses form encoding, so a space
     * becomes +. An empty list gives an empty string.
     */
    private String encodeParams(List<AbstractMap.SimpleEntry<String,String>> params, String charset) throws UnsupportedEncodingException
    {
        StringBuilder sb = new StringBuilder();

        Iterator<AbstractMap.SimpleEntry<String,String>> iter = params.iterator();
        while (iter.hasNext())
        {
            AbstractMap.SimpleEntry<String,String> curParam = iter.next();

            // The separator is added only once something has been written, so no leading or
            // trailing & appears.
            if (sb.length() > 0)
                sb.append(PARAM_SEPARATOR);

            sb.append(URLEncoder.encode(curParam.getKey(), charset));
            sb.append(KEY_VALUE_SEPARATOR);
            sb.append(URLEncoder.encode(curParam.getValue(), charset));

        }

        return sb.toString();
    }

    public HttpRequest setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public HttpRequest setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public HttpRequest addFormParam(String name, String value) {
        formParams.add(new AbstractMap.SimpleEntry(name, value));
        return this;
    }

    public HttpRequest setPathSuffix(String pathSuffix) {
        this.pathSuffix = pathSuffix;
        return this;
    }

    public HttpRequest addQueryParam(String name, String value) {
        queryParams.add(new AbstractMap.SimpleEntry(name, value));
        return this;
    }

    public String getAcceptLanguage() {
        return acceptLanguage;
    }

    public String getAuthorization() {
        return authorization;
    }

    public String getHost() {
        return host;
    }


    /**
     * A non-empty body string takes precedence, and the form parameters are then ignored. Without
     * a body string the form parameters are encoded instead, which gives a zero-length array when
     * there are none. The body string's charset defaults to ISO-8859-1 when none is set.
     */
    public byte[] getBodyBytes() throws UnsupportedEncodingException {
        if (!TextUtils.isEmpty(bodyString)) {
            String charset = !TextUtils.isEmpty(bodyCharset) ? bodyCharset : ISO_ENCODING;
            return bodyString.getBytes(charset);
        }
        return encodeLatin1Params(formParams).getBytes(ISO_ENCODING);
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Only POST and PUT are signed; GET and DELETE leave body null and return null. The result is
     * the HMAC-SHA256 of exactly the bytes getBodyBytes returns, which are the same bytes
     * HttpUrlClient writes to the connection. Any encoding or crypto failure is logged and also
     * yields null.
     */
    public String computeDigest(long timestamp, byte[] key, HttpMethod method) {
        String digest = null;
        try {
            byte[] body = null;
            switch (method){
                case POST:
                case PUT:
                    body = getBodyBytes();
                    break;
                case GET:
                case DELETE:
                    break;
            }

            if (body != null) {
                SecretKeySpec sks = new SecretKeySpec(key, "HMACSHA256");
                final Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(sks);

                byte[] rawDigest = mac.doFinal(body);
                // NO_WRAP keeps the Base64 text on one line so it can be sent as a header value.
                digest = Base64.encodeToString(rawDigest, Base64.NO_WRAP);
            }
        } catch (IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            log.error("Exception:", e);
        }
        return digest;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public URI getUri() {
        return uri;
    }


    public String getApiKey() {
        return apiKey;
    }

    public URI buildUri() {


        try {
            StringBuilder query = new StringBuilder();
            // An existing raw query on the base URI is kept verbatim, and the new parameters are
            // appended after it: a base with ?x=1 plus parameter y=2 gives ?x=1&y=2.
            if (!TextUtils.isEmpty(uri.getRawQuery()))
                query.append(uri.getRawQuery());
            String queryParams = encodeLatin1Params(this.queryParams);

            if (!TextUtils.isEmpty(queryParams)) {
                if (query.length() > 0)
                    query.append(PARAM_SEPARATOR);

                query.append(queryParams);
            }

            // A prefix replaces the URI's path, a suffix is appended to it
            StringBuilder path = new StringBuilder(uri.getPath());
            // When both a prefix and a suffix are set, only the prefix is used because the suffix
            // branch is an else. File.separator is "/" on Android.
            if (!TextUtils.isEmpty(pathPrefix)) {
                path = new StringBuilder();
                path.append(File.separator);
                path.append(pathPrefix);
            } else if (!TextUtils.isEmpty(pathSuffix)) {
                path.append(File.separator);
                path.append(pathSuffix);
            }

            // Collapses the double slash the separator can produce: path "/a/" with suffix "b"
            // becomes "/a//b", then "/a/b".
            // The query is encoded already, so it is joined as it is: quoting it again would send
            // "a%40b" as "a%2540b".
            URI pathUri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path.toString().replace("//", "/"), null, null);
            // The base URI's fragment is not carried over, because pathUri is built with a null
            // fragment and only the query is added back.
            URI tempUri = new URI(pathUri + "?" + query);
            return tempUri;
        } catch (URISyntaxException e) {
            // Both failures become AssertionError, which is an Error rather than an Exception.
            // HttpUrlClient's request task catches it as a Throwable, and classifyError reports it
            // as FAILED.
            throw new AssertionError(e);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }




    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public HttpRequest setAcceptLanguage(String acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
        return this;
    }


    /**
     * Stores only the Base64 of user:password; HttpUrlClient adds the "Basic " prefix when it sets
     * the Authorization header. getBytes uses the platform default charset, which is UTF-8 on
     * Android. Passing null clears the value, so no header is sent.
     */
    public HttpRequest setBasicAuth(PasswordAuthentication pa) {
        if (pa != null) {
            String username = pa.getUserName();
            String password = String.valueOf(pa.getPassword());
            authorization = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
        } else {
            authorization = null;
        }
        return this;
    }

    public HttpRequest setBodyCharset(String bodyCharset) {
        this.bodyCharset = bodyCharset;
        return this;
    }

    public HttpRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public HttpRequest setBodyString(String bodyString) {
        this.bodyString = bodyString;
        return this;
    }


    public HttpRequest setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }


    /**
     * Protected, so only subclasses or classes in this package can change the method from its GET
     * default.
     */
    protected HttpRequest setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    public HttpRequest setPathPrefix(String pathPrefix) {
        this.pathPrefix = pathPrefix;
        return this;
    }


    /**
     * Clearing prefix and suffix means a builder reused with a new URI does not carry over the old
     * path changes. Query and form parameters are not cleared.
     */
    public HttpRequest setUri(URI uri) {
        this.uri = uri;
        this.pathPrefix = null;
        this.pathSuffix = null;

        return this;
    }

}
