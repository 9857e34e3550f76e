package app.braravik.request2;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.braravik.config.ApiConfig;
import app.braravik.request.BaseRequest;
import app.http.HttpClient;
import app.http.HttpUrlClient;

/**
 * Base for a request sequence. start() feeds event 0 to handleEvent, and subclasses send numbered
 * requests from there. Every response goes through handleEvent before the listener gets the mapped
 * result code.
 */
public abstract class ApiTask {
    protected static final Logger LOG = LoggerFactory.getLogger("ST-Braravik");

    public final static int CODE_COUNT = 15;

    /** The event start() fires; a one-request task sends its request tagged STEP_END. */
    protected static final int STEP_START = 0;
    protected static final int STEP_END = 1;

    public final static int CODE_NONE = 0;

    public static final int CODE_CANCELED = 1;

    public final static int CODE_UNKNOWN = 0;

    public static final int CODE_FINISHED = 1;

    public final static int CODE_OK = 2;

    public final static int CODE_AUTH_FAILED = 3;

    public final static int CODE_AGENT_INVALID = 4;

    public final static int CODE_NOT_ACCEPTABLE = 5;


    public final static int CODE_PROXY_AUTH = 6;

    public final static int CODE_TIMEOUT = 7;

    public final static int CODE_FAILED = 8;

    public final static int CODE_SERVER_ERROR = 9;

    public final static int CODE_LOCKED = 10;

    public final static int CODE_CERT_EXPIRED = 11;

    public final static int CODE_CERT_UNTRUSTED = 12;

    public final static int CODE_CERT_INVALID = 13;

    public final static int CODE_CONFLICT = 14;

    /**
     * supposeFinished is true when no request of this task is still pending, and always true for
     * the cancel notice.
     */
    public interface TaskListener {
        void onTaskFinished(ApiTask task, int code, boolean supposeFinished);
    }

    private ApiConfig config;

    private TaskListener listener;

    private int resultCode;

    private List<String> errorMessages;

    private final HttpClient httpClient;

    private boolean cancelled = false;

    /**
     * Ids of requests that were sent and are not done yet; an id leaves only when handleEvent
     * returns false for it.
     */
    private HashSet<Integer> pendingRequests = new HashSet<>();

    /** The task whose handleEvent sees this task's responses; a RetryTask puts itself here. */
    ApiTask eventHandler = this;

    private HttpClient.ResponseCallback requestListener = new HttpClient.ResponseCallback() {
        @Override
        public void onRedirect(String host, int port) {
            // Keeps the current scheme and swaps only host and port; if the new URL cannot be
            // built, the previous config stays in place.
            String scheme = config.getServerUri().getScheme();
            try {
                config = config.toBuilder().setServerUrl(scheme, host, port).build();
            } catch (MalformedURLException ignorable) {

            } catch ( URISyntaxException ignorable) {

            }
        }

        @Override
        public boolean onResult(int requestId, HttpClient.ResultCode resultCode, String message, HttpClient.HttpResponse response) {
            // After cancel() the listener has already been told CODE_CANCELED, so late responses
            // are dropped here and again under the lock.
            if (cancelled) return false;
            // handleEvent runs before the removal below, so any follow-up request it sends is
            // already in pendingRequests and supposeFinished stays false.
            boolean keepAlive = eventHandler.handleEvent(requestId, resultCode, response);

            // remove processed request, if nothing left alive
            // issue the finished event
            if (!keepAlive) {
                pendingRequests.remove(requestId);
            }
            synchronized (ApiTask.this) {
                if (cancelled) return false;

                // Overwritten by each response; the last one to arrive decides getResultCode().
                ApiTask.this.resultCode = toResultCode(resultCode, response);
                if (listener != null) {
                    listener.onTaskFinished(ApiTask.this, ApiTask.this.resultCode, pendingRequests.isEmpty());
                }
                return keepAlive;
            }
        }
    };

    protected ApiTask(ApiConfig config) {
        this.config = config;

        httpClient = new HttpUrlClient();
        httpClient.setProxy(config.trustAll, config.proxyCredentials);
        httpClient.setTrustAllCerts(config.trustAll);
        // Signing and the agent check are both enabled only when a device key is set.
        httpClient.setSigning(config.deviceKey != null, config.deviceKey);
        httpClient.setAgentCheck(null != config.deviceKey, config.productCode);
        httpClient.setSslFactory(config.socketFactory);
    }

    public ApiConfig getConfig() {
        return config;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public String getFirstError() {
        if (errorMessages != null && errorMessages.size() > 0) {
            return errorMessages.get(0);
        } else {
            // Null both before any error is recorded and for an empty list.
            return null;
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * response is read only for HTTP_RESULT_SUCC; any result not listed, such as
     * HTTP_RESULT_UNKNOWN, maps to CODE_UNKNOWN.
     */
    protected int toResultCode(HttpClient.ResultCode result, HttpClient.HttpResponse response) {
        int code = CODE_UNKNOWN;
        switch (result) {
            case HTTP_RESULT_SUCC:
                code = this.toHttpResultCode(response.getStatusCode());
                break;
            case HTTP_RESULT_TIMEOUT:
                code = CODE_TIMEOUT;
                break;
            case HTTP_RESULT_PROXY:
                code = CODE_PROXY_AUTH;
                break;
            case HTTP_RESULT_AGENT_INVALID:
                code = CODE_AGENT_INVALID;
                break;
            case HTTP_RESULT_FAILED:
                code = CODE_FAILED;
                break;
            case HTTP_RESULT_CERT_EXPIRED:
                code = CODE_CERT_EXPIRED;
                break;
            case HTTP_RESULT_CERT_UNTRUST:
                code = CODE_CERT_UNTRUSTED;
                break;
            case HTTP_RESULT_CERT_INVALID:
                code = CODE_CERT_INVALID;
                break;
        }
        return code;
    }

    protected void setErrorMessages(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public ApiTask setListener(TaskListener listener) {
        this.listener = listener;
        return this;
    }

    synchronized public ApiTask start() {
        cancelled = false;
        // use 0 as first event code, and no payload provided.
        this.handleEvent(0, HttpClient.ResultCode.HTTP_RESULT_UNKNOWN, null);
        return this;
    }

    public ApiTask startWithListener(TaskListener listener) {
        this.setListener(listener);
        this.start();
        return this;
    }

    synchronized public ApiTask cancel() {
        // The flag is set before notifying, so responses racing with this call are ignored;
        // resultCode keeps its last value.
        cancelled = true;
        if (httpClient != null) {
            httpClient.cancelPending();
        }
        if (listener != null) {
            listener.onTaskFinished(this, CODE_CANCELED, true);
        }
        return this;
    }

    protected void sendRequest(int requestId, BaseRequest request) {
        if (cancelled) {
            if (HttpClient.isTraceEnabled()) {
                LOG.trace("Task canceled, skip further request");
            }
            return;
        }
        // Added before execute so a callback that arrives at once still finds the id.
        pendingRequests.add(requestId);
        httpClient.execute(requestId, request, requestListener);
    }

    @Override
    public String toString() {
        return String.format("%s@%d", this.getClass().getSimpleName(), hashCode());
    }

    /**
     * Handler incoming request event from callback.
     *
     * @param requestId   Each ApiTask could perform one of multiple requests for the purpose.
     *                    Different request use its own ID for this.
     * @param resultCode  ResultCode received, check if it is succ
     * @param response    Response payload: headers, content and so on.
     * @return true to keep this task alive, false to stop listening.
     */
    protected boolean handleEvent(int requestId, HttpClient.ResultCode resultCode, HttpClient.HttpResponse response) {
        // Returning false ends each request: its id is dropped from pendingRequests, and the
        // listener sees supposeFinished once none remain.
        return false;
    }

    protected int toHttpResultCode(int statusCode) {
        int resultCode;
        // Any status not listed, including 2xx codes other than 200, maps to CODE_FAILED. For
        // example, 402 gives CODE_AGENT_INVALID and 503 gives CODE_FAILED.
        switch (statusCode) {
            // succ
            case 200:
                resultCode = CODE_OK;
                break;
            case 401: // failed
            case 403:
                // note: 404 as auth failed
            case 404:
                resultCode = CODE_AUTH_FAILED;
                break;
            case 402:
                resultCode = CODE_AGENT_INVALID;
                break;
            case 406:
                resultCode = CODE_NOT_ACCEPTABLE;
                break;
            case 407:
                resultCode = CODE_PROXY_AUTH;
                break;
            case 408:
                resultCode = CODE_TIMEOUT;
                break;
            case 409:
                resultCode = CODE_CONFLICT;
                break;
            case 423:
                resultCode = CODE_LOCKED;
                break;
            case 500:
                resultCode = CODE_SERVER_ERROR;
                break;
            default:
                resultCode = CODE_FAILED;
        }
        return resultCode;
    }
}
