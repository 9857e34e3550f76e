/*
 * Describes shared plumbing for HTTP clients. It holds process-wide flags (keep-alive, debug,
 * verbose, retry), a static executor and per-instance connection settings, and leaves the actual
 * transfer to subclasses through send. execute calls send with id 0. Subclasses can hand work to
 * runAsync, which records the Future so that cancel can interrupt it. Response reads a body stream
 * fully and, for HTTP 200 only, pulls the result, commands, messages and data fields out of a JSON
 * object. classifyError turns a thrown exception chain into a ResultCode that can be reported to a
 * ResponseListener.
 */
package braravik.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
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
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import braravik.executor.ExecutorFactory;

public abstract class HttpClientBase {
    private final static Logger logger = LoggerFactory.getLogger("ST-Braravik");
    /**
     * Shared by every client instance. setExecutor swaps it only for later runAsync calls; tasks
     * already submitted keep running on the previous executor.
     */
    private static ExecutorService executor = ExecutorFactory.createExecutor();
    public static final int READ_TIMEOUT_MS_DEFAULT = 15000;
    public static final int CONNECT_TIMEOUT_MS_DEFAULT = 15000;
    /**
     * These four flags are static, so a setter called through any client changes the behaviour of
     * all of them.
     */
    private static boolean keepAlive = true;
    private static boolean debug = false;
    private static boolean verbose = false;
    private static boolean retryEnabled = false;
    /**
     * Only the Future of the most recent runAsync call is kept. A second call overwrites it, so
     * cancel reaches just the latest task.
     */
    private Future<?> task;
    /**
     * Both timeouts are in milliseconds and default to 15000. The setters store any value as
     * given.
     */
    private int connectTimeout = CONNECT_TIMEOUT_MS_DEFAULT;
    private int readTimeout = READ_TIMEOUT_MS_DEFAULT;
    private boolean followRedirects = true;
    private boolean useProxy = false;
    private boolean keepConnection = false;
    private SSLSocketFactory sslSocketFactory;
    private PasswordAuthentication authentication;

    public static class Response {
        private int statusCode;
        private HttpRequest request;
        private String body;
        // Error Code/Message From Peer
        private int result;
        private String commands;
        private String messages;
        private String data;

        /**
         * Status and request are always stored. With a null stream the body stays null and every
         * parsed field keeps its default (result 0, strings null). Read and parse failures are
         * logged rather than thrown, so the caller still receives a Response.
         */
        public Response(HttpRequest request, int statusCode, InputStream stream) {
            this.statusCode = statusCode;
            this.request = request;
            if (stream != null) {
                try {
                    body = readBody(stream);
                    if (isDebug())
                        logger.debug("HttpRequest:{} Response:<{}>", request, body);
                    // Non-200 responses keep the raw body but skip parsing, so getResult stays 0
                    // for them.
                    if (HttpURLConnection.HTTP_OK == getStatusCode()) {
                        // only parse response body when HTTP_OK
                        parseBody();
                    }
                } catch (IOException | JSONException e) {
                    logger.warn("Exception\n", e);
                } catch (Exception e) {
                    logger.warn("Exception\n", e);
                }
            }
        }

        /**
         * readLine drops line terminators and the lines are appended with no separator, so a body
         * "a\nb" becomes "ab". The reader is not closed here, so closing the stream stays with the
         * caller.
         */
        private String readBody(InputStream stream) throws IOException {
            BufferedReader bodyStream =
                    new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = bodyStream.readLine()) != null) {
                body.append(line);
            }
            return body.toString();
        }

        /**
         * The opt* lookups yield 0 or null when a key is missing or has another type. For example,
         * {"result":3,"messages":["a"]} gives result 3 and messages ["a"], while commands and data
         * stay null. A body that is not a JSON object throws in the constructor and leaves every
         * field at its default. Nested values are re-serialised with toString, so spacing can
         * differ from the wire text.
         */
        private void parseBody() throws IOException, JSONException {
            String body = getBody();
            if (body != null && body.length() > 0) {
                JSONObject jRpt = new JSONObject(body);
                result = jRpt.optInt("result");
                JSONObject jCmd = jRpt.optJSONObject("commands");
                if (jCmd != null) {
                    commands = jCmd.toString();
                }
                JSONArray jMsg = jRpt.optJSONArray("messages");
                if (jMsg != null) {
                    messages = jMsg.toString();
                }
                JSONObject jData = jRpt.optJSONObject("data");
                if (jData != null) {
                    data = jData.toString();
                }
            }
        }

        public String getBody() {
            return body;
        }

        public String getCommands() {
            return commands;
        }

        public String getData() {
            return data;
        }


        public String getMessages() {
            return messages;
        }

        public int getResult() {
            return result;
        }

        public HttpRequest getRequest() {
            return request;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Shows only the identity hash and status code; the body is left out of log output.
         */
        @Override
        public String toString() {
            return new StringBuffer().append("<").
                    append(Integer.toHexString(hashCode())).
                    append(" mStatusCode:" + statusCode).
                    append(">").toString();
        }
    }

    protected static boolean isKeepAlive() {
        return keepAlive;
    }

    private static boolean isDebug() {
        return debug;
    }

    protected static boolean isVerbose() {
        return verbose;
    }

    public static boolean isRetryEnabled() {
        return retryEnabled;
    }

    public static void setKeepAlive(boolean allowKeepAlive) {
        keepAlive = allowKeepAlive;
    }

    public static void setDebug(boolean bDebug) {
        debug = bDebug;
    }

    public static void setVerbose(boolean bVerbose) {
        verbose = bVerbose;
    }

    public static void setRetryEnabled(boolean enable) {
        retryEnabled = enable;
    }

    public static void setExecutor(ExecutorService exec) {
        executor = exec;
    }

    /**
     * id is a number chosen by the caller; execute always passes 0.
     */
    public abstract void send(int id, HttpRequest request, ResponseListener listener);

    public void execute(HttpRequest httpRequest, ResponseListener listener) {
        send(0, httpRequest, listener);
    }

    /**
     * The wrapper logs any Exception thrown by the runnable, which would otherwise sit unseen
     * inside the Future. Errors are not caught.
     */
    protected void runAsync(final Runnable runnable) {
        task = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    logger.error("Exception\n", e);
                }
            }
        });
    }

    /**
     * Cancels with interruption. Clearing task makes a repeated call do nothing.
     */
    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    public interface ResponseListener {
        boolean onResponse(int id, HttpRequest request, ResultCode result, String description, Response response);

        void onMessage(String text, int id);
    }

    public enum ResultCode {
        HTTP_RESULT_UNKNOWN,
        HTTP_RESULT_SUCC,
        HTTP_RESULT_FAILED,
        HTTP_RESULT_TIMEOUT,
        HTTP_RESULT_CERT_UNTRUST,
        HTTP_RESULT_CERT_INVALID,
        HTTP_RESULT_CERT_EXPIRED,
        HTTP_RESULT_PROXY,
        HTTP_RESULT_SSL_PROTOCOL_ERROR,
        HTTP_RESULT_SSL_HANDSHAKE_ERROR
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    protected final PasswordAuthentication getAuthentication() {
        return authentication;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    boolean isFollowRedirects() {
        return followRedirects;
    }

    protected final boolean isUseProxy() {
        return useProxy;
    }

    protected boolean isKeepConnection() {
        return keepConnection;
    }

    /**
     * Walks the cause chain from outermost to innermost. Each level may overwrite the result, and
     * within one level later checks win, so a subclass checked after its base class replaces the
     * base's code. For example, an SSLHandshakeException wrapping a CertificateExpiredException
     * first yields FAILED, then CERT_UNTRUST, then HANDSHAKE_ERROR at the outer level; the inner
     * cause then sets CERT_UNTRUST and finally CERT_EXPIRED, which is returned. A chain with none
     * of these types, or a null argument, returns UNKNOWN.
     */
    protected ResultCode classifyError(Throwable e) {
        ResultCode error = ResultCode.HTTP_RESULT_UNKNOWN;
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof IOException) {
                error = ResultCode.HTTP_RESULT_FAILED;
                // Matches the whole message, ignoring case only.
                if ("Failed to authenticate with proxy".equalsIgnoreCase(cause.getMessage())) {
                    error = ResultCode.HTTP_RESULT_PROXY;
                }
            }
            // SocketTimeoutException is an InterruptedIOException, so read and connect timeouts
            // land here. Unknown hosts and socket errors are reported as TIMEOUT too.
            if (cause instanceof InterruptedIOException || cause instanceof UnknownHostException ||
                    cause instanceof SocketException) {
                error = ResultCode.HTTP_RESULT_TIMEOUT;
            }
            if (cause instanceof SSLException || cause instanceof CertificateException ||
                    cause instanceof CertPathBuilderException || cause instanceof CertPathValidatorException ||
                    cause instanceof CertStoreException) {
                error = ResultCode.HTTP_RESULT_CERT_UNTRUST;
            }
            if (cause instanceof CertificateNotYetValidException) {
                error = ResultCode.HTTP_RESULT_CERT_INVALID;
            }
            if (cause instanceof CertificateExpiredException) {
                error = ResultCode.HTTP_RESULT_CERT_EXPIRED;
            }
            if (cause instanceof SSLProtocolException) {
                error = ResultCode.HTTP_RESULT_SSL_PROTOCOL_ERROR;
            }
            if (cause instanceof SSLHandshakeException) {
                error = ResultCode.HTTP_RESULT_SSL_HANDSHAKE_ERROR;
            }
            cause = cause.getCause();
        }
        return error;
    }

    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    public void setFollowRedirects(boolean enabled) {
        followRedirects = enabled;
    }

    /**
     * The credentials are replaced even when the proxy is being disabled, so passing null clears
     * them.
     */
    public void setProxy(boolean enabled, PasswordAuthentication authentication) {
        useProxy = enabled;
        this.authentication = authentication;
    }

    public void setKeepConnection(boolean enabled) {
        keepConnection = enabled;
    }

    public void setSslSocketFactory(SSLSocketFactory factory) {
        sslSocketFactory = factory;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }
}
