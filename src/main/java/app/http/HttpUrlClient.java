/*
 * Sends HttpRequest objects over HttpURLConnection using the executor inherited from HttpClient.
 * execute wraps each request in a RequestTask. Its run loop opens the connection, reads status,
 * message and body, classifies the outcome and reports it to the ResponseCallback, repeating while
 * the callback asks for a retry. openConnection applies settings in a fixed order: proxy choice,
 * headers, optional signing headers, timeouts, TLS socket factory and hostname verifier, then the
 * body upload for POST and PUT. Each attempt gets a fresh connection and HttpResponse, and cleanup
 * runs in a finally block after the callback.
 */
package app.http;

import android.os.Build;
import android.text.TextUtils;

import app.core.net.ssl.TlsSocketFactory;

import braravik.auth.AuthUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUrlClient extends HttpClient {
    private static final Logger log2 = LoggerFactory.getLogger("ST-Braravik");


    @Override
    public void execute(int seq, HttpRequest request, ResponseCallback callback) {
        // Returns at once; the callback is invoked on a pool thread, not on the caller's thread.
        submit(new RequestTask(seq, request, callback));
    }

    /**
     * Defers to the default HttpsURLConnection hostname verifier, so host name checking still
     * applies when this verifier is installed.
     */
    public static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String host, SSLSession session){
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
        }
    }

    /**
     * As a non-static inner class it reads the enclosing client's current settings each time a
     * connection opens, so settings changed between retries apply to the next attempt.
     */
    class RequestTask implements Runnable {

        private final int sequence;
        private final HttpRequest request;
        private final HttpClient.ResponseCallback callback;

        public RequestTask(int sequence, HttpRequest request, HttpClient.ResponseCallback callback) {
            this.sequence = sequence;
            this.request = request;
            this.callback = callback;
        }

        private HttpURLConnection openConnection() throws IOException {
            URL serverUrl = null;

            try {
                // A URI that cannot become a URL escapes as an AssertionError; run catches it as a
                // Throwable and classifies it as FAILED.
                serverUrl = request.buildUri().toURL();
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
            HttpURLConnection connection = null;

            HttpRequest.HttpMethod method = request.getMethod();

            // The proxy is used only when the system properties give both a host and a positive
            // port. Otherwise, or when the port does not parse, control falls through to the
            // default openConnection below.
            if (getUseProxy()) {
                String proxyHost = System.getProperty("http.proxyHost");
                String proxyPortTxt = System.getProperty("http.proxyPort");
                int proxyPort = -1;
                if (!TextUtils.isEmpty(proxyHost)) {
                    try {
                        // Integer.parseInt(null) also throws NumberFormatException, so a host with
                        // no port set is logged and the port stays -1.
                        proxyPort = Integer.parseInt(proxyPortTxt);
                    } catch (NumberFormatException e) {
                        log2.error("Parser system http.proxyPort:\n", e);
                    }
                }
                if (!TextUtils.isEmpty(proxyHost) && (proxyPort > 0)) {
                    PasswordAuthentication pa = getProxyAuth();
                    // Without a user name the proxy is used with no credentials. With one, at API
                    // 26 or above no proxy connection is opened here, so connection stays null and
                    // the plain openConnection below is used.
                    if ((pa == null) || (TextUtils.isEmpty(pa.getUserName()))) {
                        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                        connection = (HttpURLConnection) serverUrl.openConnection(proxy);
                    } else {
                        // Proxy credentials are only sent explicitly below API 26
                        if (Build.VERSION.SDK_INT < 26) {
                            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                            connection = (HttpURLConnection) serverUrl.openConnection(proxy);
                            connection.setRequestProperty("Proxy-Authorization", AuthUtils.basicAuthHeader(pa.getUserName(), String.valueOf(pa.getPassword())));
                        }
                    }
                }
            }
            if (connection == null) {
                connection = (HttpURLConnection) serverUrl.openConnection();
            }

            connection.setRequestMethod(method.toString());

            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", request.getUserAgent());
            connection.setRequestProperty("Accept-Language", request.getAcceptLanguage());

            if (request.getAuthorization() != null) {
                connection.setRequestProperty("Authorization", "Basic " + request.getAuthorization());
            }

            if (request.getContentType() != null) {
                connection.setRequestProperty("Content-Type", request.getContentType());
            }

            // The timestamp is whole seconds since the epoch; for example, 12345678 ms gives
            // 12345. computeDigest produces a value only for POST and PUT.
            if (getSignRequests()) {
                final long timestampSecs = System.currentTimeMillis() / 1000L;
                connection.setRequestProperty("API-Timestamp", Long.toString(timestampSecs));
                connection.setRequestProperty("API-Digest", request.computeDigest(timestampSecs, getSigningKey(), method));
            }

            if (debugEnabled) {
                log2.debug("HttpRequest:{} + Seq:{} {} {}", request, sequence, connection.getRequestMethod(), connection.getURL().toString());
            }

            // Connect and read timeouts are fixed at 15 seconds each, independent of the request's
            // timeoutMillis.
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);


            if (connection instanceof HttpsURLConnection) {
                final HttpsURLConnection secConnection = ((HttpsURLConnection) connection);
                // When trustAllCerts is set, the client's configured factory is used; otherwise
                // the connection's default factory is used. Either way it is wrapped in
                // TlsSocketFactory before being installed.
                SSLSocketFactory sf = getTrustAllCerts() ? getSslFactory() : secConnection.getSSLSocketFactory();
                secConnection.setSSLSocketFactory(new TlsSocketFactory(sf));
                if (getTrustAllCerts()) {
                    secConnection.setHostnameVerifier(new HttpUrlClient.TrustAllHostnameVerifier());
                }
            }

            // The body is written inside openConnection, so for POST and PUT the request has
            // already been sent when run asks for the response code.
            switch (method) {
                case POST:
                case PUT:
                    if (bodyLogEnabled) {
                        String body = new String(request.getBodyBytes());
                        log2.trace("PUT/POST:<{}>", body);
                    }

                    byte[] body = request.getBodyBytes();
                    connection.setDoOutput(true);
                    // Fixed-length streaming declares a Content-Length equal to the byte count and
                    // avoids buffering the body inside the connection. Writing a different number
                    // of bytes than declared makes the stream fail.
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    } catch (IOException e) {
                        connection.disconnect();
                        throw e;
                    }
                    break;
                case GET:
                case DELETE:

                    break;
                default:
                    throw new IllegalArgumentException("Invalid http method:" + method);
            }
            return connection;
        }


        @Override
        public void run() {
            // Keeps the last callback answer; a callback that throws does not reset it
            boolean autoRetry = false;

            do {

                // All per-attempt state is reset at the top of each iteration, so a retry never
                // reuses the previous status, stream or connection.
                HttpClient.ResultCode resultCode = ResultCode.HTTP_RESULT_UNKNOWN;
                String message = null;
                InputStream responseStream = null;
                final URL currUrl;
                int statusCode = 0;
                HttpURLConnection connection = null;
                // The attempt label lets a null connection skip the rest of the try while the
                // finally block still runs, which then reports HTTP_RESULT_UNKNOWN with status 0.
                attempt:
                try {
                    connection = openConnection();
                    if (connection == null)
                        break attempt;

                    currUrl  = connection.getURL();
                    // Network and TLS failures usually surface here as IOExceptions and go to the
                    // catch below, where classifyError chooses the code.
                    statusCode = connection.getResponseCode();
                    message = connection.getResponseMessage();
                    try {
                        // getErrorStream is tried first and the normal input stream is the
                        // fallback. For an error status with no body, getInputStream throws; that
                        // failure is only logged, which leaves responseStream null and the result
                        // still SUCC.
                        responseStream = connection.getErrorStream();
                        if (responseStream == null)
                            responseStream = connection.getInputStream();
                    } catch (IOException e) {
                        if (getPrintStackTraces())
                            e.printStackTrace();
                        log2.error("Exception:", e);
                    }

                    // SUCC means a response was received, whatever its status, so callbacks must
                    // inspect the status code themselves.
                    resultCode = ResultCode.HTTP_RESULT_SUCC;

                    if (getSendAgentCheck()) {
                        final String agentString = connection.getHeaderField("User-Agent");
                        boolean valid = false;

                        if (!TextUtils.isEmpty(agentString)) {
                            final String[] fields = agentString.split(" ");
                            // The header is split on single spaces and the fourth word is compared
                            // exactly. With agentName "x", the header "a b c x" passes and "a b c"
                            // fails.
                            if (fields.length > 3 && fields[3].equals(getAgentName()))
                                valid = true;
                        }

                        if (!valid) {
                            resultCode = ResultCode.HTTP_RESULT_AGENT_INVALID;
                        }
                    }

                    // currUrl was read before getResponseCode and redirectUrl after it.
                    // HttpURLConnection can follow a redirect in between, which changes getURL: a
                    // request to a.host:8080/p that ends at b.host:8080/p calls
                    // onRedirect("b.host", 8080).
                    final URL redirectUrl = connection.getURL();

                    // Same path on another host or port: the request was redirected
                    if (redirectUrl.getPath().equals(currUrl.getPath()) && (!redirectUrl.getHost().equals(currUrl.getHost()) || redirectUrl.getPort() != (currUrl.getPort()))) {
                        if (callback != null)
                            callback.onRedirect(redirectUrl.getHost(), redirectUrl.getPort());
                    }


                } catch (Throwable e) {
                    // Catching Throwable also covers the AssertionError from URI building. The
                    // exception's message becomes the callback's message, and statusCode stays 0
                    // unless the failure happened after getResponseCode.
                    if (getPrintStackTraces())
                        e.printStackTrace();
                    log2.error("Exception:", e);

                    resultCode = HttpUrlClient.this.classifyError(e);

                    message = e.getMessage();

                } finally {
                    // A response is built on every attempt, even after a failure, so the callback
                    // always receives a non-null HttpResponse. Its constructor drains the body
                    // before the callback runs.
                    final HttpResponse response = new HttpResponse(request, statusCode, responseStream, message);

                    if (debugEnabled) {
                        log2.debug("HttpRequest:{} - Seq:{} result:{}({})", request, sequence, response.getStatusCode(), resultCode);
                    }

                    try {
                        if (callback != null)
                            autoRetry = callback.onResult(sequence, resultCode, message, response);
                    } catch (Exception e) {
                        log2.error("Exception\n", e);
                    }


                    // Cleanup runs after the callback, so the callback should use the body string
                    // rather than the already-drained stream.
                    if (connection != null)
                        connection.disconnect();

                    if (responseStream != null) {
                        try {
                            responseStream.close();
                        } catch (IOException e) {
                            log2.error("Exception\n", e);
                        }
                    }

                }


                // The pause between attempts is the request's timeoutMillis, 5000 ms by default.
                // An interrupt during the pause, such as one from cancelPending, ends the task
                // without another callback.
                if (autoRetry) {
                    try {
                        Thread.sleep(request.getTimeoutMillis());
                    } catch (InterruptedException e) {
                        return;

                    }
                }
            }


            while (autoRetry);
        }
    }


}
