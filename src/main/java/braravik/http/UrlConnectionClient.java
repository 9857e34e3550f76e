/*
 * Runs each HTTP request asynchronously over HttpURLConnection: send wraps it in a RequestTask
 * handed to runAsync, and the task opens and configures the connection, reads the status and body
 * stream, and reports the outcome to the listener. Connection setup may route through the system
 * HTTP proxy, copies request fields into headers, applies timeouts and, for HTTPS, wraps the
 * socket factory in TlsSocketFactory. The listener's return value decides whether the whole
 * attempt repeats after a five second pause. The hostnameVerifier field is shared by all tasks but
 * applied only to keep-connection HTTPS connections.
 */
package braravik.http;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import app.net.common.ssl.TlsSocketFactory;
import braravik.auth.AuthUtils;
import app.net.request.BaseRequest;

import com.galsario.braravik.json.BraravikCustomHttpHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlConnectionClient extends HttpClientBase {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Braravik");
    /**
     * One request loop bound to a sequence number, request and listener; the fields are fixed at
     * construction, so a retry resends the same request to the same listener.
     */
    protected class RequestTask implements Runnable {
        private final int seq;
        private final HttpRequest request;
        private final ResponseListener listener;

        public RequestTask(int seq, HttpRequest request, ResponseListener listener) {
            this.seq = seq;
            this.request = request;
            this.listener = listener;
        }

        /**
         * Returns a configured connection ready for getResponseCode; for PUT and POST the body is
         * already written when it returns. Throws IOException from opening or writing, and
         * IllegalArgumentException for any method other than GET, PUT, POST and DELETE.
         */
        @VisibleForTesting
        public HttpURLConnection openConnection() throws IOException {
            URL url;
            try {
                url = request.buildUri().toURL();
            } catch (MalformedURLException e) {
                // the url was created from a URI so this should never throw
                throw new AssertionError(e);
            }

            // Stays null unless a proxy route is chosen below; the null check after the proxy
            // block falls back to the default openConnection.
            HttpURLConnection connection = null;

            final HttpRequest.Method method = request.getMethod();

            // check the system proxy setting before the connection opens
            boolean useProxy = isUseProxy();
            if (useProxy) {
                // Proxy host and port are read from the system properties anew for every
                // connection.
                String proxyHost = System.getProperty("http.proxyHost");
                String proxyPortString = System.getProperty("http.proxyPort");
                // -1 marks no usable port; Integer.parseInt throws NumberFormatException for a
                // null or non-numeric string, which is logged and leaves -1.
                int proxyPort = -1;

                if (!TextUtils.isEmpty(proxyHost)) {
                    try {
                        proxyPort = Integer.parseInt(proxyPortString);
                    } catch (NumberFormatException e) {
                        LOG.error("Parser system http.proxyPort:\n", e);
                    }
                }

                // Both a host and a positive port are needed: a port of "8080" routes through the
                // proxy, while "0" or "abc" leaves connection null.
                if (!TextUtils.isEmpty(proxyHost) && proxyPort > 0) {
                    PasswordAuthentication tmp = getAuthentication();
                    // Without credentials or with a blank user name the proxy is used with no
                    // Proxy-Authorization header.
                    if (tmp == null || TextUtils.isEmpty(tmp.getUserName())) {
                        connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
                    } else {
                        // an authenticating proxy is only used below API 26
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                            connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
                            connection.setRequestProperty("Proxy-Authorization", AuthUtils.basicAuthHeader(tmp.getUserName(), String.valueOf(tmp.getPassword())));
                        }
                    }
                }
            }

            // Reached with null when the proxy is off, incomplete, or needs credentials on API 26
            // or later; all of these use the default openConnection.
            if(connection==null) {
                connection = (HttpURLConnection) url.openConnection();
            }

            // The method name comes from the enum's toString and is set before any output is
            // requested.
            connection.setRequestMethod(method.toString());
            connection.setRequestProperty("Accept", "*/*");
            // Headers are filled from request getters as they stand: getTag gives User-Agent and
            // getOrigin gives Accept-Language.
            connection.setRequestProperty("User-Agent", this.request.getTag());
            connection.setRequestProperty("Accept-Language", this.request.getOrigin());

            // A new formatter per call keeps SimpleDateFormat unshared between task threads;
            // Locale.US keeps month abbreviations in English and the GMT zone matches the literal
            // suffix.
            SimpleDateFormat sdfDate = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            sdfDate.setTimeZone(TimeZone.getTimeZone("GMT"));
            connection.setRequestProperty("Date", sdfDate.format(new Date()));

            if (this.request.getCookie() != null) {
                // Referer comes from getCookie and is set only when that value is non-null.
                connection.setRequestProperty("Referer", this.request.getCookie());
            }
            if (!TextUtils.isEmpty(this.request.getAuthorizationHeader())) {
                // X-SP-DevUUID comes from getAuthorizationHeader and is skipped when empty or
                // null.
                connection.setRequestProperty("X-SP-DevUUID", this.request.getAuthorizationHeader());
            }
            // Custom headers are applied after the fixed ones, so a map key such as Accept
            // replaces the value set above; From then carries the whole set as one line, and only
            // when the map is non-null.
            BraravikCustomHttpHeader header = this.request.getHeaders();
            if(header!=null){
                final Map<String,String> map = header.getKeyValueMap();
                if(map!=null){
                    for (Map.Entry<String,String> entry : map.entrySet()) {
                        LOG.trace("Key:{}, Value:{}", entry.getKey(), entry.getValue());
                        connection.setRequestProperty(entry.getKey(),entry.getValue());
                    }
                    connection.setRequestProperty("From",header.toSingleLineString());
                }
            }
            // Authorization is chosen by priority: getAccept gives "T1 <value>", else getReferer
            // and getUserAgent both present give "<referer> <userAgent>", else getAccessToken
            // gives "Basic <token>"; with none of these nothing is set here.
            if (this.request.getAccept() != null) {
                connection.setRequestProperty("Authorization", "T1 " + this.request.getAccept());
            } else if (this.request.getUserAgent() != null &&
                    this.request.getReferer() != null) {
                connection.setRequestProperty("Authorization", this.request.getReferer() + " " + this.request.getUserAgent());
            } else if (this.request.getAccessToken() != null) {
                connection.setRequestProperty("Authorization", "Basic " + this.request.getAccessToken());
            }

            if(this.request.getAction()!=null){
                // Content-Type comes from getAction, which each request class fills through
                // setAction.
                connection.setRequestProperty("Content-Type", this.request.getAction());
            }
            if(isVerbose()) {
                LOG.debug("HttpRequest:{} + Seq:{} {} {}",this.request,this.seq, connection.getRequestMethod(), connection.getURL().toString());
            }
            // Timeouts come from the base class and apply to both connecting and each read.
            connection.setConnectTimeout(getConnectTimeout());
            connection.setReadTimeout(getReadTimeout());

            // Every HTTPS connection gets its socket factory wrapped in TlsSocketFactory;
            // keep-connection mode swaps in getSslSocketFactory and the shared hostnameVerifier,
            // otherwise the connection's own factory and verifier stay in use.
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = ((HttpsURLConnection)connection);
                // Only keep-connection would use special socket factory
                SSLSocketFactory sslSocketFactory = isKeepConnection() ? getSslSocketFactory() : httpsConnection.getSSLSocketFactory();
                httpsConnection.setSSLSocketFactory(new TlsSocketFactory(sslSocketFactory));
                if (isKeepConnection()) {
                    httpsConnection.setHostnameVerifier(hostnameVerifier);
                }
            }

            switch (method) {
                case PUT:
                case POST:
                    if(isVerbose()) {
                        // Uses the platform default charset, so this trace is only a readable view
                        // of the body bytes.
                        final String str = new String(this.request.getBodyBytes());
                        LOG.trace("PUT/POST:<{}>",str);
                    }
                    final byte[] data = this.request.getBodyBytes();

                    connection.setDoOutput(true);
                    // Fixed-length mode sends Content-Length up front and streams without
                    // buffering the whole body in the connection.
                    connection.setFixedLengthStreamingMode(data.length);
                    try (OutputStream dos = connection.getOutputStream()) {
                        dos.write(data);
                    } catch (IOException e) {
                        // The connection is dropped before rethrowing because the caller never
                        // receives it and could not disconnect it itself.
                        connection.disconnect();
                        throw e;
                    }
                    break;
                // GET and DELETE send no body.
                case GET:
                case DELETE:
                    // do nothing
                    break;
                default:
                    throw new IllegalArgumentException("Invalid http method:" + method);
            }

            return connection;
        }

        /**
         * Repeats a full attempt while the listener returns true, waiting 5 seconds in between.
         * Each attempt ends with one onResponse call in the finally block when a listener exists,
         * whether it failed before connecting, threw, or got a status.
         */
        @Override
        public void run() {
            boolean retry = false;
            do {
                HttpURLConnection hluc = null;
                Response response = null;
                // result starts unknown and becomes failed or succeeded; conn_result is set only
                // when an exception is caught and then takes precedence over result in the logs
                // and the callback.
                ResultCode result = ResultCode.HTTP_RESULT_UNKNOWN;
                ResultCode conn_result = null;
                Integer respCode = null;
                InputStream in = null;

                String errMessage = null;

                try {
                    if(isKeepAlive() && this.request instanceof BaseRequest)
                    {
                        LOG.info("API:{}({})@{}+",((BaseRequest)this.request).getActionName(),((BaseRequest)this.request).getRequestCode(),this.request.hashCode());
                    }
                    // A request without a URI is reported as failed without opening a connection;
                    // for a BaseRequest the message names the client's host and port, as in
                    // "Unknown host <host>:<port>".
                    if (request.getUri() == null) {
                        result = ResultCode.HTTP_RESULT_FAILED;
                        StringBuilder msg = new StringBuilder("Unknown host");
                        if (this.request instanceof  BaseRequest) {
                            final String domain = ((BaseRequest) this.request).getClient().getHost();
                            final int port = ((BaseRequest) this.request).getClient().getPort();
                            msg.append(" ").append(domain).append(":").append(port);
                        }
                        errMessage = msg.toString();
                        hluc = null;
                    } else {
                        // open
                        hluc = openConnection();
                    }

                    if (hluc != null) {
                        // Captured before the response is read so it can be compared below with
                        // the URL the connection reports afterwards.
                        final URL url = hluc.getURL();
                        // fetch response
                        respCode = hluc.getResponseCode();
                        // getInputStream throws for error statuses such as 404; the exception is
                        // swallowed, in stays null and the Response is built without a body
                        // stream.
                        try {
                            in = hluc.getInputStream();
                        } catch (IOException e) {
                            if (isFollowRedirects()) {
                                e.printStackTrace();
                                LOG.error("Exception\n", e);
                            }

                        }

                        // Any status that was received counts as success here; the code itself
                        // travels in Response, and a non-200 code also puts the reason phrase into
                        // errMessage.
                        result = ResultCode.HTTP_RESULT_SUCC;

                        if (respCode != HttpURLConnection.HTTP_OK) {
                            errMessage = hluc.getResponseMessage();
                        }
                        response = new Response(this.request, respCode, in);

                        // check redirect
                        final URL newUrl = hluc.getURL();
                        // Only a host or port change with an unchanged path is reported: a move
                        // from a:80/x to b:80/x calls onMessage("b", 80), while a path change or
                        // no redirect calls nothing.
                        if (newUrl.getPath().equals(url.getPath()) &&
                                (!newUrl.getHost().equals(url.getHost()) || newUrl.getPort() != url.getPort())) {
                            if (listener != null) {
                                listener.onMessage(newUrl.getHost(), newUrl.getPort());
                            }
                        }
                    }
                } catch (Throwable e) {
                    if (isFollowRedirects()) {
                        e.printStackTrace();
                        LOG.error("Exception\n", e);
                    }
                    // Throwable is caught, so an AssertionError from openConnection also lands
                    // here; classifyError from the base class maps it to the ResultCode passed to
                    // the listener.
                    conn_result = classifyError(e);
                    errMessage = e.getMessage();
                } finally {
                    if(isVerbose()) {
                        LOG.debug("HttpRequest:{} - Seq:{} result:{}({}), errMessage:{}",this.request,
                                this.seq, response == null ? null : response.getStatusCode(),
                                conn_result == null ? result : conn_result, errMessage);
                    }
                    if(isKeepAlive() && this.request instanceof BaseRequest)
                    {
                        LOG.info("API:{}({})@{}-, result:{}:{}",((BaseRequest)this.request).getActionName(),((BaseRequest)this.request).getRequestCode(),this.request.hashCode(),
                                respCode != null ? respCode : (conn_result == null ? result : conn_result),
                                response == null ? null: response.getResult());
                    }
                    // Exceptions thrown by the listener are logged so they cannot escape run.
                    try {
                        // callback
                        if(listener!=null) {
                            if (conn_result == null) {
                                retry = listener.onResponse(seq, this.request, result, errMessage, response);
                            } else {
                                retry = listener.onResponse(seq, this.request, conn_result, errMessage, response);
                            }
                        }
                    } catch (Exception e1) {
                        LOG.error("Exception\n", e1);
                    }
                }
                // close
                if (in != null) {
                    // The stream is closed only after onResponse returns, so a listener must read
                    // the body inside the callback; disconnect then releases the connection.
                    try {
                        in.close();
                    } catch (IOException e) {
                        LOG.error("Exception\n", e);
                    }
                }

                if (hluc != null) {
                    hluc.disconnect();
                }
                if(retry) {
                    //retry once again after 5 seconds
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ignored) {
                        // An interrupt during the wait ends the task without another attempt, even
                        // when the listener asked for one.
                        break;
                    }
                }
            } while(retry);
        }
    }

    /**
     * Starts as the platform default verifier; setHostnameVerifier replaces it for every later
     * keep-connection HTTPS request of this client.
     */
    private HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public void send(int seq, HttpRequest request, ResponseListener listener) {
        // Returns at once; the outcome arrives later through listener on the thread that runAsync
        // uses.
        runAsync(new RequestTask(seq, request, listener));
    }

    @VisibleForTesting
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * verify forwards each check to the platform default hostname verifier and returns its answer.
     */
    public static class AcceptAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

}
