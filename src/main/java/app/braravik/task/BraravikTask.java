/*
 * Base for tasks that send HTTP requests through their own UrlConnectionClient and report one task
 * state per reply to a listener. start() calls the subclass onResponse with source 0 and a null
 * response, and the subclass sends its request through sendRequest. Each reply enters through the
 * private callback. That callback lets the subclass read the response, then appends the transport
 * message and computes a state from the result code, HTTP status and JSON result. It passes that
 * state on together with whether any request is still pending. The canceled flag, set by cancel()
 * and cleared by start(), stops new sends and silences later callbacks.
 */
package app.braravik.task;

import android.text.TextUtils;

import app.braravik.api.ApiClient;
import app.net.request.BaseRequest;
import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.galsario.braravik.json.BraravikCommandJson;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import braravik.http.HttpClientBase.Response;
import braravik.http.HttpClientBase.ResponseListener;
import braravik.http.HttpClientBase.ResultCode;
import braravik.http.HttpRequest;
import braravik.http.UrlConnectionClient;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BraravikTask {

    /**
     * Receives the task, a RESULT_ state and true when no request remains pending; cancel() calls
     * it with 1 and true.
     */
    public interface TaskListener {
        void onResult(BraravikTask task, int state, boolean isFinish);
    }

    protected static final Logger logger = LoggerFactory.getLogger("ST-Braravik");

    public static final int RESULT_UNKNOWN = 0;
    public static final int RESULT_CANCEL  = 1;
    public static final int RESULT_FINISH  = 2;

    /** The state for authenticate fail */
    public static final int RESULT_AUTHFAIL  = 3;

    /** The state for request is not allowed */
    public static final int RESULT_NOTALLOWED = 4;

    /**
     * The remaining RESULT_ values are plain ints chosen by computeTaskState, mapHttpToState or a
     * subclass override. Values above RESULT_USER are left to subclasses.
     */
    public static final int RESULT_NOTRYAGAIN = 5;
    /**
     * The state for proxy authenticate needed
     */
    public static final int RESULT_NEEDPROXY = 6;
    /**
     * The state for connect fail
     */
    public static final int RESULT_TIMEOUT = 7;
    /**
     * The state for general fail
     */
    public static final int RESULT_ERROR = 8;

    public static final int RESULT_INTERERROR = 9;

    public static final int RESULT_NOACTIVATE = 10;

    /**
     * The state for certificate is expired
     */
    public static final int RESULT_CERT_EXPIRED = 11;

    /**
     * The state for certificate is untrust
     */
    public static final int RESULT_CERT_UNTRUST = 12;

    /**
     * The state for certificate is not yet valid
     */
    public static final int RESULT_CERT_NOT_YET_VALID = 13;

    /**
     * The state for conflict
     */
    public static final int RESULT_CONFLICT = 14;

    /**
     * The state for SSL Protocol
     */
    public static final int RESULT_SSL_PROTOCOL_ERROR= 15;

    /**
     * Alias, so describeState reports it as RESULT_UNKNOWN.
     */
    public static final int RESULT_NONE = RESULT_UNKNOWN;

    /**
     * First value open to subclasses; TokenTask's RESULT_JSON_40416 also equals 16 and so is
     * described as RESULT_USER.
     */
    public static final int RESULT_USER = 16;

    /**
     * The state for task cancel
     */
    public static final int STATE_CANCEL = 1;

    /**
     * Last state computed by the callback; it is only updated when a listener is set, and cancel()
     * does not change it.
     */
    private int taskState;
    private TaskListener listener;
    /**
     * Null after a non-success transport result; otherwise the HTTP status, or the JSON result
     * when the status is 200.
     */
    private Integer resultCode;
    /**
     * Set only when the reporter is enabled at start, and passed to every reportResult call.
     */
    private long startTime;
    private ApiClient reporter;

    /**
     * Maps a state to its constant name for logging. Unknown values are shown relative to
     * RESULT_USER, so 18 gives "RESULT_USER +2".
     */
    public static String describeState(int state) {
        switch (state) {
            case RESULT_UNKNOWN:
                return "RESULT_UNKNOWN";
            case RESULT_CANCEL:
                return "RESULT_CANCEL";
            case RESULT_FINISH:
                return "RESULT_FINISH";
            case RESULT_AUTHFAIL:
                return "RESULT_AUTHFAIL";
            case RESULT_NOTALLOWED:
                return "RESULT_NOTALLOWED";
            case RESULT_NOTRYAGAIN:
                return "RESULT_NOTRYAGAIN";
            case RESULT_NEEDPROXY:
                return "RESULT_NEEDPROXY";
            case RESULT_TIMEOUT:
                return "RESULT_TIMEOUT";
            case RESULT_ERROR:
                return "RESULT_ERROR";
            case RESULT_INTERERROR:
                return "RESULT_INTERERROR";
            case RESULT_NOACTIVATE:
                return "RESULT_NOACTIVATE";
            case RESULT_CERT_EXPIRED:
                return "RESULT_CERT_EXPIRED";
            case RESULT_CERT_UNTRUST:
                return "RESULT_CERT_UNTRUST";
            case RESULT_CERT_NOT_YET_VALID:
                return "RESULT_CERT_NOT_YET_VALID";
            case RESULT_CONFLICT:
                return "RESULT_CONFLICT";
            case RESULT_SSL_PROTOCOL_ERROR:
                return "RESULT_SSL_PROTOCOL_ERROR";
            case RESULT_USER:
                return "RESULT_USER";
            default:
                return  new StringBuilder()
                        .append("RESULT_USER +")
                        .append(state - RESULT_USER)
                        .toString();
        }
    }

    private Account2 context;

    private boolean canceled = false;
    private final HttpClientBase httpClient;

    /**
     * Sources whose reply has not been handled. The callback's isFinish flag is true exactly when
     * this set is empty after a reply.
     */
    private HashSet<Integer> pendingRequests = new HashSet<>();

    private final List<String> messages = new ArrayList<>();
    /**
     * Replaced wholesale by resetCommands on each successful reply. Access to it is guarded by
     * locking the list itself.
     */
    private List<BraravikCommandJson> commands = new ArrayList<>();

    protected BraravikTask(Account2 context) {
        this.context = context;

        // Each task gets its own client configured from the account's timeouts, proxy, keep-alive
        // and SSL factory, so cancel() only stops this task's connection.
        this.httpClient = new UrlConnectionClient();
        this.httpClient.setConnectTimeout(context.getConnectTimeout());
        this.httpClient.setReadTimeout(context.getReadTimeout());
        this.httpClient.setProxy(context.getProxyHost(), context.getProxyPort());
        this.httpClient.setKeepConnection(context.isKeepConnection());
        this.httpClient.setSslSocketFactory(context.getSslSocketFactory());
        this.reporter = ApiClient.getInstance();
    }

    public BraravikTask setListener(TaskListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Clears canceled so a canceled task can run again. Source 0 with a null response is the start
     * signal, so subclasses must not read the response in that case. No listener call is made for
     * source 0.
     */
    public final synchronized BraravikTask start() {
        if(reporter.isEnabled()) {
            startTime = reporter.currentTimeMillis();
        }
        canceled = false;
        onResponse(0, ResultCode.HTTP_RESULT_UNKNOWN, null);
        return this;
    }

    public final BraravikTask startWithListener(TaskListener listener) {
        setListener(listener);
        start();
        return this;
    }

    /**
     * Reports 1 (RESULT_CANCEL) as finished directly to the listener, without computeTaskState.
     * The callback then drops any later reply because canceled is set.
     */
    public final synchronized BraravikTask cancel() {
        canceled = true;
        if (httpClient != null) {
            httpClient.cancel();
        }
        if (listener != null) {
            listener.onResult(this, 1, true);
        }
        return this;
    }

    /**
     * After cancel the request is dropped without a listener call. The source is recorded before
     * sending so the callback's remove finds it.
     */
    protected void sendRequest(int source, BaseRequest baseReq) {
        if (canceled) {
            if (HttpClientBase.isRetryEnabled()) {
                logger.trace("Task canceled, skip further request");
            }
            return;
        }
        pendingRequests.add(source);
        httpClient.send(source, baseReq, callback);
    }

    /**
     * Null commands are ignored, so a failed parse does not leave a null entry.
     */
    protected void addCommand(BraravikCommandJson cmd) {
        synchronized (commands) {
            if (cmd == null)
                return;
            commands.add(cmd);
        }
    }

    protected void parseAndAddCommand(String json) {
        BraravikCommandJson cmd = parseCommand(json);
        if (cmd != null) {
            addCommand(cmd);
        }
    }

    /**
     * Returns null when the list is empty, for example after a reply whose commands field was
     * empty or malformed.
     */
    public final BraravikCommandJson getLastCommand() {
        synchronized (commands) {
            if (commands.size() == 0)
                return null;
            return commands.get(commands.size() - 1);
        }
    }

    /**
     * Returns the live list that resetCommands clears and refills, not a copy.
     */
    public final List<BraravikCommandJson> getCommands() {
        return commands;
    }

    public Account2 getContext() {
        return context;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public final List<String> getMessages() {
        synchronized (messages) {
            return messages;
        }
    }

    /**
     * Null when no message has been added; after parseMessages this is the first server message,
     * not the transport message.
     */
    public String getFirstMessage() {
        synchronized (messages) {
            if (messages.size() > 0) {
                return messages.get(0);
            }
        }
        return null;
    }

    public int getTaskState() {
        return taskState;
    }

    /**
     * Replaces the whole list, so messages from earlier replies are dropped.
     */
    private final void setMessages(@NonNull java.util.List<String> ms) {
        synchronized (messages) {
            messages.clear();
            messages.addAll(ms);
        }
    }

    /**
     * Empty or null strings are skipped, so the callback's message only lands when there is text.
     */
    private void addMessage(String m) {
        if (!TextUtils.isEmpty(m)) {
            synchronized (messages) {
                messages.add(m);
            }
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                             "%s@%d",
                             getClass().getSimpleName(),
                             hashCode());
    }

    /**
     * Returns null for empty input or JSON that fails to parse; syntax errors are logged, not
     * thrown.
     */
    private static BraravikCommandJson parseCommand(String cmdStr) {
        BraravikCommandJson cmd = null;
        if (!TextUtils.isEmpty(cmdStr)) {
            try {
                cmd = NumberAdapters.getGson().fromJson(cmdStr, BraravikCommandJson.class);
            } catch (JsonSyntaxException e) {
                logger.error("Exception\n", e);
            }
        }
        return  cmd;
    }

    /**
     * Single listener handed to every send; it holds the order in which a reply is processed.
     */
    private ResponseListener callback = new ResponseListener() {

        @Override
        public void onMessage(String msg, int code) {
            // Stores the client's last message and code on the shared account context rather than
            // on the task.
            context.setLastMessageCode(code);
            context.setLastMessage(msg);
        }

        @Override
        public boolean onResponse(int source, HttpRequest req, ResultCode result, String msg,Response resp) {
            // A reply that arrives after cancel is dropped before the subclass sees it, and no
            // listener or reporter call follows.
            if (canceled) {
                return false;
            }

            boolean authed = false;
            String message = msg;
            pendingRequests.remove(source);
            try {
                // The subclass may send follow-up requests here. If it throws JsonSyntaxException,
                // the reply counts as HTTP_RESULT_FAILED, giving RESULT_ERROR, and the exception
                // text becomes the message.
                authed = BraravikTask.this.onResponse(source, result, resp);
            } catch (JsonSyntaxException e) {
                logger.error("parse response error", e);
                message = e.getMessage();
                result = ResultCode.HTTP_RESULT_FAILED;
            }

            // A true return keeps this source pending, so the listener is told the task is not
            // finished.
            if (authed) {
                pendingRequests.add(source);
            }

            // Holds the task lock so that cancel(), which is also synchronized, cannot interleave
            // between the recheck and the listener call.
            synchronized (BraravikTask.this) {
                if (canceled) {
                    return false;
                }

                // Appended after any parseMessages done by the subclass, so server messages come
                // first and the transport message last.
                addMessage(message);

                if (listener != null) {
                    // The state is only computed when a listener exists, so without one
                    // getTaskState and getResultCode keep their old values.
                    taskState = computeTaskState(result, resp);
                    listener.onResult(BraravikTask.this, taskState, pendingRequests.isEmpty());
                }

                if(reporter.isEnabled()) {
                    if(resp == null) {
                        // With no response, 408 is reported as the status and the JSON result as
                        // null.
                        reporter.reportResult(startTime, ((BaseRequest)req).getRequestCode(), 408, null);
                    }
                    else {
                        reporter.reportResult(startTime, ((BaseRequest) req).getRequestCode(), resp.getStatusCode(), resp.getResult());
                    }
                }

                return authed;
            }
        }
    };

    /**
     * Commands are cleared even when the new JSON is empty or invalid, leaving the list empty.
     */
    protected void resetCommands(String json) {
        synchronized (commands) {
            commands.clear();
            parseAndAddCommand(json);
        }
    }

    protected void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Expects a JSON array of strings: ["a","b"] replaces the messages with a and b. Null, empty
     * or "[]" leaves them unchanged, and malformed JSON is logged as a warning.
     */
    protected final void parseMessages(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                String strMessages[] = NumberAdapters.getGson().fromJson(json, String[].class);
                if (strMessages != null && strMessages.length > 0) {
                    setMessages(Arrays.asList(strMessages));
                }
            } catch (JsonSyntaxException ex) {
                logger.warn("toMessageList meet JsonSyntaxException:{}", ex.toString());
            }
        }
    }

    /**
     * Resets resultCode first, so only a transport success leaves a code behind. Example: SUCC,
     * status 200, JSON 20200 gives resultCode 20200 and RESULT_FINISH. SUCC with status 503 gives
     * resultCode 503 and RESULT_INTERERROR.
     */
    protected int computeTaskState(ResultCode httpResult, Response resp) {
        int statusCode, taskState, jsonResult = 0;
        setResultCode(null);
        switch (httpResult) {
            case HTTP_RESULT_SUCC:
                if (resp != null) {
                    statusCode = resp.getStatusCode();
                    setResultCode(statusCode);
                    if (HttpURLConnection.HTTP_OK == statusCode) {
                        // jsonResult stays 0 unless the status is 200, so mapHttpToState only
                        // checks JSON codes on HTTP_OK.
                        jsonResult = resp.getResult();
                        setResultCode(jsonResult);
                    }
                    taskState = mapHttpToState(statusCode, jsonResult);
                } else {
                    // A success without a response body uses the overridable default rather than a
                    // fixed state.
                    taskState = defaultErrorState();
                }
                break;
            case HTTP_RESULT_CERT_UNTRUST:
                taskState = RESULT_CERT_UNTRUST;
                break;
            case HTTP_RESULT_CERT_INVALID:
                taskState = RESULT_CERT_NOT_YET_VALID;
                break;
            case HTTP_RESULT_CERT_EXPIRED:
                taskState = RESULT_CERT_EXPIRED;
                break;
            case HTTP_RESULT_TIMEOUT:
                taskState = RESULT_TIMEOUT;
                break;
            case HTTP_RESULT_PROXY:
                taskState = RESULT_NEEDPROXY;
                break;
            case HTTP_RESULT_FAILED:
                taskState = RESULT_ERROR;
                break;
            case HTTP_RESULT_SSL_PROTOCOL_ERROR:
                taskState = RESULT_SSL_PROTOCOL_ERROR;
                break;
            default:
                taskState = RESULT_UNKNOWN;
                break;
        }
        // Debug logging shares the retry switch of the HTTP client.
        if (HttpClientBase.isRetryEnabled()) {
            if (resp != null) {
                logger.debug(
                        "BraravikTask:" + resp.getRequest() + ", " + "taskState:" + taskState + "(" + describeState(taskState) + ")" + " " + "httpResult:" + httpResult + ", jsonResult:" + jsonResult);
            } else {
                logger.debug(
                        "BraravikTask:" + ", " + "taskState:" + taskState + "(" + describeState(taskState) + ")" + " " + "httpResult:" + httpResult);
            }
        }
        return taskState;
    }

    protected int defaultErrorState() {
        return RESULT_ERROR;
    }

    /**
     * Anything not matched stays RESULT_ERROR. For example, status 404, or status 200 with a JSON
     * result other than 20200 or the four auth codes, gives RESULT_ERROR. Status 408 gives
     * RESULT_TIMEOUT and 407 gives RESULT_NEEDPROXY.
     */
    protected int mapHttpToState(int statusCode, int jsonResult) {
        int taskState = RESULT_ERROR;
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                switch (jsonResult) {
                    case 20200:
                        taskState = RESULT_FINISH;
                        break;
                    case 41401:
                    case 41403:
                    case 41404:
                    case 41409:
                        taskState = RESULT_AUTHFAIL;
                        break;
                }
                break;
            case HttpURLConnection.HTTP_SERVER_ERROR:
            case HttpURLConnection.HTTP_UNAVAILABLE:
                taskState = RESULT_INTERERROR;
                break;
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                taskState = RESULT_TIMEOUT;
                break;
            case HttpURLConnection.HTTP_PROXY_AUTH:
                taskState = RESULT_NEEDPROXY;
                break;
        }
        return taskState;
    }

    /**
     * Hook called with source 0 by start and with each reply's source by the callback. Returning
     * true keeps that source pending; the value is also returned to the HTTP client.
     */
    protected boolean onResponse(int source, ResultCode result, Response response) throws JsonSyntaxException {
        return false;
    }
}
