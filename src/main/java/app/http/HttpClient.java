/*
 * Provides the shared settings and plumbing for asynchronous HTTP clients. Subclasses implement
 * execute, wrap their work in a Runnable and pass it to submit. submit runs it on a static cached
 * thread pool and keeps the resulting Future so cancelPending can interrupt it. Per-instance
 * settings (signing key, proxy credentials, SSL factory, agent check, stack-trace printing) are
 * set through the setters and read back through getters while a connection is built. HttpResponse
 * reads the response stream into a string as soon as it is constructed. classifyError maps a
 * failure's cause chain onto the ResultCode that the ResponseCallback receives with the response.
 */
package app.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpClient {
    private static final Logger log = LoggerFactory.getLogger("ST-Braravik");

    /**
     * One pool is shared by every client instance. A cached pool creates threads on demand and
     * reuses idle ones, so requests from several clients run in parallel with no fixed limit.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * These flags are static, so a setter call changes them for all clients at once.
     * bodyLogEnabled starts true, so HttpResponse logs response bodies at debug level until it is
     * switched off.
     */
    protected static boolean debugEnabled;
    protected static boolean traceEnabled;
    protected static boolean bodyLogEnabled = true;


    /**
     * These are the outcome categories passed to ResponseCallback.onResult. The FAILED, TIMEOUT,
     * PROXY and CERT codes come from classifyError, and AGENT_INVALID comes from the agent check
     * in HttpUrlClient.
     */
    public enum ResultCode  {
        HTTP_RESULT_UNKNOWN,
        HTTP_RESULT_SUCC,
        HTTP_RESULT_FAILED,
        HTTP_RESULT_TIMEOUT,
        HTTP_RESULT_CERT_UNTRUST,
        HTTP_RESULT_CERT_INVALID,
        HTTP_RESULT_CERT_EXPIRED,

        HTTP_RESULT_AGENT_INVALID,

        HTTP_RESULT_PROXY,
    }



    public static boolean isTraceEnabled() {
        return traceEnabled;
    }

    public static void setBodyLogEnabled(boolean spyTransport) {
        HttpClient.bodyLogEnabled = spyTransport;
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        HttpClient.debugEnabled = debugEnabled;
    }

    public static void setTraceEnabled(boolean traceEnabled) {
        HttpClient.traceEnabled = traceEnabled;
    }





    private String agentName;

    /**
     * Only body is mutable, and it is filled once in the constructor. A null stream or a read
     * failure leaves body null, so callers of getBody must expect null.
     */
    public static class HttpResponse {
        private final int statusCode;
        private final String message;
        private final HttpRequest request;
        private String body = null;


        public HttpResponse(HttpRequest request, int statusCode, InputStream responseStream) {
            this(request, statusCode, responseStream, null);
        }

        /**
         * Decodes the stream as UTF-8 and joins its lines with no separator, so "a\nb" comes back
         * as "ab". The stream is read to its end but not closed here; HttpUrlClient closes it
         * after the callback.
         */
        private String readBody(InputStream inputStream) throws IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString();
        }

        /**
         * Reads the whole body synchronously, so construction blocks until the stream ends. Any
         * exception while reading is logged and swallowed, which leaves body null but keeps the
         * status code and message.
         */
        public HttpResponse(HttpRequest request, int statusCode, InputStream responseStream, String message) {
            this.statusCode = statusCode;
            this.message = message;
            this.request = request;
            if (responseStream != null) {

                try {
                    this.body = readBody(responseStream);
                    // Logs both the request and the full body. slf4j skips building the message
                    // when debug output is off.
                    if (bodyLogEnabled) {
                        log.debug("HttpRequest:{} Response:{}", request, body);
                    }
                } catch (IOException e) {
                    log.error("Exception\n", e);
                } catch (Exception e) {
                    log.error("Exception\n", e);
                }
            }
        }


        public String getBody() {
            return body;
        }


        public String getMessage() {
            return message;
        }





        public int getStatusCode() {
            return statusCode;
        }


        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            // Prints the identity hash in hex plus the status and message. The body is left out,
            // so logging a response never dumps its payload.
            sb.append("<").append(Integer.toHexString(hashCode()));

            sb.append(" mStatusCode:" + statusCode);
            sb.append(" mMessage:" + message);

            sb.append(">");
            return sb.toString();
        }

    }


    /**
     * Only the most recently submitted task is tracked, because submit overwrites pendingTask.
     * cancel(true) interrupts the worker thread; a request task that is sleeping between retries
     * then returns.
     */
    public void cancelPending() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
    }

    /**
     * onResult is called once per attempt from the worker thread. Returning true makes the task
     * sleep for the request's timeout and then run again. onRedirect reports the new host and port
     * when the final URL differs from the requested one only in host or port.
     */
    public interface ResponseCallback {
        boolean onResult(final int sequence, final HttpClient.ResultCode resultCode, String message, HttpResponse response);
        void onRedirect(String host, int port);
    }

    /**
     * sequence is handed back unchanged to the callback so the caller can match results to calls.
     * HttpUrlClient returns at once and does the work on the pool.
     */
    public abstract void execute(final int sequence, final HttpRequest request, final ResponseCallback callback);
    private PasswordAuthentication proxyAuth;

    protected byte[] getSigningKey() {
        return signingKey;
    }

    public SSLSocketFactory getSslFactory() {
        return sslFactory;
    }

    private byte[] signingKey;
    private SSLSocketFactory sslFactory;

    protected final PasswordAuthentication getProxyAuth() {
        return proxyAuth;
    }

    protected String getAgentName() {
        return agentName;
    }
    protected boolean getSignRequests() {
        return signRequests;
    }

    public boolean getPrintStackTraces() {
        return printStackTraces;
    }

    protected final boolean getUseProxy() {
        return useProxy;
    }

    protected boolean getTrustAllCerts() {
        return trustAllCerts;
    }

    protected boolean getSendAgentCheck() {
        return sendAgentCheck;
    }

    private boolean printStackTraces = true;
    private boolean signRequests = false;
    private boolean trustAllCerts = false;
    private boolean useProxy = false;
    private boolean sendAgentCheck = false;
    private Future<?> pendingTask;


    // Walks the cause chain; the most specific match further down wins
    protected ResultCode classifyError(Throwable e) {
        // Each link in the chain may overwrite the result, and for a single link the later checks
        // override the earlier ones. Example: an IOException wrapping an SSLException wrapping a
        // CertificateExpiredException gives FAILED, then CERT_UNTRUST, then CERT_EXPIRED.
        ResultCode resultCode = ResultCode.HTTP_RESULT_FAILED;
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            // A RuntimeException link resets the result to FAILED, replacing any more specific
            // code found on an outer link.
            if (cause instanceof RuntimeException) {
                resultCode = ResultCode.HTTP_RESULT_FAILED;
            }

            if (cause instanceof IOException) {
                resultCode = ResultCode.HTTP_RESULT_FAILED;
                // Only this exact message, compared without case, marks a proxy authentication
                // failure; any other IOException text stays FAILED.
                if (("Failed to authenticate with proxy".equalsIgnoreCase(cause.getMessage()))) {
                    resultCode = ResultCode.HTTP_RESULT_PROXY;
                }
            }

            // Interrupted reads (SocketTimeoutException is a subclass), unresolvable hosts and
            // socket errors are all reported as TIMEOUT.
            if ((cause instanceof InterruptedIOException) ||
                    (cause instanceof UnknownHostException) ||
                    (cause instanceof SocketException))

                resultCode = ResultCode.HTTP_RESULT_TIMEOUT;

            // SSLException is an IOException, so this check has to come after the IOException one
            // to turn FAILED into CERT_UNTRUST.
            if ((cause instanceof SSLException) ||
                    (cause instanceof CertificateException) ||
                    (cause instanceof CertPathBuilderException) ||
                    (cause instanceof CertPathValidatorException) ||
                    (cause instanceof CertStoreException))

                resultCode = ResultCode.HTTP_RESULT_CERT_UNTRUST;

            // Both of these are CertificateException subclasses, so they are tested after the
            // generic certificate check in order to replace CERT_UNTRUST.
            if (cause instanceof CertificateNotYetValidException)
                resultCode = ResultCode.HTTP_RESULT_CERT_INVALID;

            if (cause instanceof CertificateExpiredException)
                resultCode = ResultCode.HTTP_RESULT_CERT_EXPIRED;
        }

        return resultCode;
    }


    /**
     * The key array is stored as given, without a copy. HttpUrlClient reads it for each request
     * while signing is on.
     */
    public void setSigning(boolean value, byte[] key) {
        this.signRequests = value;
        this.signingKey = key;
    }

    public void setPrintStackTraces(boolean printStackTraces) {
        this.printStackTraces = printStackTraces;
    }


    /**
     * The proxy host and port come from the http.proxyHost and http.proxyPort system properties in
     * HttpUrlClient. This call only switches the proxy on and supplies optional credentials.
     */
    public void setProxy(boolean useProxy, PasswordAuthentication pa) {
        this.useProxy = useProxy;
        this.proxyAuth = pa;
    }

    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    public void setSslFactory(SSLSocketFactory sslFactory) {
        this.sslFactory = sslFactory;
    }


    /**
     * When enabled, HttpUrlClient compares agentName with the fourth space-separated word of the
     * response's User-Agent header.
     */
    public void setAgentCheck(boolean sendAgentCheck, String agentName) {
        this.sendAgentCheck = sendAgentCheck;
        this.agentName = agentName;
    }


    /**
     * Exceptions escaping the task are logged here instead of disappearing inside the Future.
     * pendingTask is overwritten on every call, so with several requests in flight cancelPending
     * reaches only the last one.
     */
    protected void submit(final Runnable task) {

        pendingTask = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    log.error("Exception\n", e);
                }
            }
        });

    }


}
