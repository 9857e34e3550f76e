/*
 * Describes one HTTP request as a chainable builder: every setter returns this, and the client
 * reads the values back through getters. buildUri joins the base URI with an optional path
 * override or suffix and the encoded query parameters. getBodyBytes produces the body either from
 * a raw string or from the form parameters. Both paths encode with the request's charset, which is
 * UTF8 unless setCharset changes it.
 */
package braravik.http;

import android.text.TextUtils;

import com.galsario.braravik.json.BraravikCustomHttpHeader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class HttpRequest {
    private static final String DEFAULT_ENCODING = "UTF8";

    private URI uri;
    private BraravikCustomHttpHeader headers;
    /**
     * The override replaces the base path, while the suffix is appended to it. When both are set
     * the override wins, and setUri clears both.
     */
    private String pathOverride2;
    private String pathSuffix2;
    /**
     * Both lists keep insertion order and duplicates, so a key added twice is sent twice.
     */
    private final List<AbstractMap.SimpleEntry<String, String>> queryParams = new ArrayList<>();

    private final List<AbstractMap.SimpleEntry<String, String>> formParams = new ArrayList<>();
    private String action;
    private Method method = Method.GET;
    private String cookie;
    private String tag;
    private String authorization;
    private String accept;
    private String origin;
    private String referer;
    private String userAgent;
    private String accessToken;
    private String language;
    private String charset = DEFAULT_ENCODING;
    private String rawBody;

    public static final int DEFAULT_TIMEOUT_MS = 5000;
    public static final String CONTENT_TYPE_XML = "application/xml";
    public static final String CONTENT_TYPE_JSON = "application/json;charset=utf-8";
    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

    public static final String ENCODING_UTF8 = "UTF8";
    public static final String ENCODING_ISO_8859_1 = "ISO-8859-1";
    /**
     * Despite their names, these are the pair separator and the key/value separator used when
     * joining encoded parameters.
     */
    private static final String pathOverride = "&";
    private static final String pathSuffix = "=";

    /**
     * URLEncoder turns a space into '+'. For example, [("a","1"),("b","x y")] becomes "a=1&b=x+y",
     * and an empty list gives "".
     */
    private String encodeParams(List<AbstractMap.SimpleEntry<String, String>> entries,
                                String charset) throws UnsupportedEncodingException {
        StringBuilder bb = new StringBuilder();
        for (AbstractMap.SimpleEntry<String, String> pairs : entries) {
            if (bb.length() > 0) {
                bb.append(pathOverride);
            }
            bb.append(URLEncoder.encode(pairs.getKey(), charset));
            bb.append(pathSuffix);
            bb.append(URLEncoder.encode(pairs.getValue(), charset));
        }
        return bb.toString();
    }

    public HttpRequest setAction(String action) {
        this.action = action;
        return this;
    }

    public HttpRequest setHeaders(BraravikCustomHttpHeader headers) {
        this.headers = headers;
        return this;
    }

    public HttpRequest setMethod(Method method) {
        this.method = method;
        return this;
    }

    public HttpRequest setPathOverride(String override) {
        this.pathOverride2 = override;
        return this;
    }

    /**
     * Resets override and suffix so they do not carry over to a new base. A suffix or override set
     * before setUri is therefore lost, and must be set after it.
     */
    public HttpRequest setUri(URI uri) {
        this.uri = uri;
        this.pathOverride2 = null;
        this.pathSuffix2 = null;
        return this;
    }

    public HttpRequest setCookie(String cookie) {
        this.cookie = cookie;
        return this;
    }

    public HttpRequest setAuthorization(String authorization) {
        this.authorization = authorization;
        return this;
    }

    public HttpRequest setAccept(String accept) {
        this.accept = accept;
        return this;
    }

    public HttpRequest setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public HttpRequest addFormParam(String key, String value) {
        formParams.add(new AbstractMap.SimpleEntry<>(key, value));
        return this;
    }

    public HttpRequest setPathSuffix(String suffix) {
        this.pathSuffix2 = suffix;
        return this;
    }

    public HttpRequest addQueryParam(String key, String value) {
        queryParams.add(new AbstractMap.SimpleEntry<>(key, value));
        return this;
    }

    public String getOrigin() {
        return this.origin;
    }

    public String getReferer() {
        return this.referer;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getLanguage2() {
        return this.language;
    }

    /**
     * A non-empty raw body takes precedence and is encoded with charset. Otherwise the form
     * parameters are sent, and an empty form list gives an empty array. TextUtils.isEmpty treats
     * null and "" alike.
     */
    public byte[] getBodyBytes() throws UnsupportedEncodingException {
        if (!TextUtils.isEmpty(rawBody)) {
            return rawBody.getBytes(charset);
        } else {
            return encodeParams(formParams, charset).getBytes();
        }
    }

    public String getAction() {
        return action;
    }

    public BraravikCustomHttpHeader getHeaders() {
        return headers;
    }

    public Method getMethod() {
        return method;
    }

    public URI getUri() {
        return uri;
    }

    public String getCookie() {
        return cookie;
    }

    public URI buildUri() {
        try {
            StringBuilder qb = new StringBuilder();
            if (!TextUtils.isEmpty(uri.getRawQuery())) {
                qb.append(uri.getRawQuery());
            }
            String query = encodeParams(queryParams, charset);
            if (!TextUtils.isEmpty(query)) {
                if (qb.length() > 0) {
                    qb.append(pathOverride);
                }
                qb.append(query);
            }
            StringBuilder paths = new StringBuilder(uri.getRawPath());
            if (!TextUtils.isEmpty(pathOverride2)) {
                // the override replaces the whole path of the base URI
                paths = new StringBuilder();
                paths.append(File.separator);
                paths.append(pathOverride2);
            } else if (!TextUtils.isEmpty(pathSuffix2)) {
                paths.append(File.separator);
                paths.append(pathSuffix2);
            }
            // The path suffixes and the query are encoded already, so they are joined as they
            // are: quoting them again would send "my%20app" as "my%2520app".
            URI server = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), null, null, null);
            // The replace only touches the path, so the "://" of the scheme is kept. It collapses
            // "/api/" + "/" + "v1" into "/api/v1". Replacement does not overlap, so "///" becomes
            // "//".
            return new URI(server + paths.toString().replace("//", "/") + "?" + qb);
        } catch (URISyntaxException e) {
            // Rethrown unchecked, so callers need not handle it. An unsupported charset given to
            // setCharset surfaces here as an AssertionError.
            throw new AssertionError(e);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public enum Method {
        GET, POST, PUT, DELETE
    }

    public String getAuthorizationHeader() {
        return authorization;
    }

    public String getAccept() {
        return accept;
    }

    public String getTag() {
        return tag;
    }

    public HttpRequest setOrigin(String origin) {
        this.origin = origin;
        return this;
    }

    public HttpRequest setReferer(String referer) {
        this.referer = referer;
        return this;
    }

    public HttpRequest setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public HttpRequest setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public HttpRequest setCharset(String charset) {
        this.charset = charset;
        return this;
    }

    public HttpRequest setLanguage(String language) {
        this.language = language;
        return this;
    }

    public HttpRequest setRawBody(String rawBody) {
        this.rawBody = rawBody;
        return this;
    }

}
