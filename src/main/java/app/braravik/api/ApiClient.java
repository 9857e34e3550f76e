/*
 * Sends one tracking report per finished API call as a GET request whose cookie holds the client
 * fields followed by the call fields. Reports run on an AsyncApiClient backed by a single worker
 * thread and a fair queue of four waiting tasks. Nothing is sent until setEnabled(true) is called
 * and client info is present, either through setClientInfo or getClientInfo. The same HttpRequest
 * object serves every report, and each report overwrites its cookie. The response callback stores
 * the last status code and passes it to the optional StatusListener.
 */
package app.braravik.api;

import app.braravik.core.executor.ExecutorFactory;

import braravik.http.HttpClientBase;
import braravik.http.HttpRequest;

import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiClient {
  private final static Logger logger = LoggerFactory.getLogger("ST-Braravik");
  private static ApiClient instance = null;
  private final static String baseUrl = "https://tracking.example";

  private final HttpClientBase client;
  private HttpRequest request;
  private ClientInfo clientInfo;

  private StatusListener listener;

  public interface StatusListener {
    void onStatus(int sc);
  }

  /**
   * When the response is null, the listener is handed the previously stored status, which is 0
   * before any response has arrived.
   */
  private HttpClientBase.ResponseListener callback = new HttpClientBase.ResponseListener() {
    @Override
    public void onMessage(String s, int i) {
    }

    @Override
    public boolean onResponse(int i, HttpRequest httpRequest, HttpClientBase.ResultCode resultCode, String body, HttpClientBase.Response response) {
      if (response != null) {
        statusCode = response.getStatusCode();
      }
      if (listener != null) {
        listener.onStatus(statusCode);
      }
      return false;
    }
  };
  private int statusCode;
  private boolean enabled;

  public ApiClient() {
    ExecutorFactory ef = new ExecutorFactory();
    ef.setCorePoolSize(1);
    ef.setMaxPoolSize(1);
    // A report arriving while one is running and four are queued makes DiscardOldestPolicy drop
    // the oldest waiting report, so bursts keep the newest reports.
    ThreadPoolExecutor executor = ef.createExecutor(new ArrayBlockingQueue<>(4, true), new ThreadPoolExecutor.DiscardOldestPolicy());

    request = new HttpRequest();
    client = new AsyncApiClient(executor);
    client.setFollowRedirects(false);

    try {
      request.setUri(new URI(baseUrl));
    } catch (URISyntaxException e) {
      logger.error("Exception\n", e);
    }
    request.setPathSuffix("api/braravik");
    request.setMethod(HttpRequest.Method.GET);
    // The origin is the lowercase ISO language code of the default locale, for example "en".
    request.setOrigin(Locale.getDefault().getLanguage());
  }

  /**
   * Because this method is synchronized, concurrent first calls share one lazily built instance,
   * but the public constructor can still create others.
   */
  public static synchronized ApiClient getInstance() {
    if (instance == null) {
      instance = new ApiClient();
    }
    return instance;
  }

  /**
   * The time argument is a start timestamp in milliseconds, for example one taken from
   * currentTimeMillis(); a start of 1000 and a current time of 1250 give ts = 250.
   */
  public synchronized void reportResult(long time, int apiCode, int resCode, Integer oauthErrorCode) {
    if (!isEnabled()) {
      return;
    }
    if (clientInfo == null) {
      return;
    }
    /*
     * elapsed time since the request
     */
    long ts = System.currentTimeMillis() - time;
    /*
     * get result from response code
     */
    int r = ApiTrackingInfo.RESULT_NONE;
    // A status of 200 maps to success, 408 to retry and 0 to cancelled; any other code stays
    // RESULT_NONE, so a 500 is sent with result 0 and error "500".
    switch (resCode) {
      case HttpURLConnection.HTTP_OK:
        r = ApiTrackingInfo.RESULT_SUCCESS;
        break;
      case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
        r = ApiTrackingInfo.RESULT_RETRY;
        break;
      case 0:
        r = ApiTrackingInfo.RESULT_CANCELLED;
        break;
    }
    if (ApiTrackingInfo.RESULT_CANCELLED == r) {
      return;
    }
    /*
     * error is empty on success, the response code otherwise
     */
    String error = ApiTrackingInfo.RESULT_SUCCESS != r ? Integer.toString(resCode) : "";

    ApiTrackingInfo info = new ApiTrackingInfo();
    info.setApiCode(Integer.toString(apiCode));
    info.setResult(Integer.toString(r));
    info.setTime(Long.toString(ts));
    info.setError(error);
    if (oauthErrorCode != null) {
      info.setCode(String.valueOf(oauthErrorCode));
    }
    try {
      // Both toString calls throw AssertionError when clientId is empty, devType is "0" or apiCode
      // is 0. The catch below logs that error and no request is sent.
      String cookie = clientInfo.toString() + "," + info.toString();
      request.setCookie(cookie);
      client.execute(request, callback);
    } catch (Throwable ex) {
      logger.warn("Invalid argument", ex);
    }
  }

  /**
   * A freshly created ClientInfo still needs setClientId and setDevType before reports can be
   * built.
   */
  public synchronized ClientInfo getClientInfo() {
    if (clientInfo == null) {
      clientInfo = new ClientInfo();
    }
    return clientInfo;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean on) {
    enabled = on;
  }

  public void setCredentials(boolean verbose, String proxyUsername, String proxyPassword) {
    if (client != null) {
      char[] passwd = proxyPassword != null ? proxyPassword.toCharArray() : new char[0];
      PasswordAuthentication creds = new PasswordAuthentication(proxyUsername, passwd);
      client.setProxy(verbose, creds);
    }
  }

  public void setClientInfo(ClientInfo info) {
    clientInfo = info;
  }

  public void setServerUri(URI uri) {
    request.setUri(uri);
  }

  /**
   * The cast holds because the constructor always creates an AsyncApiClient; passing null makes
   * later sends run through the superclass path on the calling thread.
   */
  public void setExecutor(ExecutorService executor) {
    ((AsyncApiClient)client).setExecutor2(executor);
  }

  public void setListener(StatusListener listener) {
    this.listener = listener;
  }

  public void setApiPath(String path) {
    request.setTag(path);
  }

  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  /**
   * Only the most recently submitted report is cancelled, with interruption; reports still waiting
   * in the queue remain.
   */
  public synchronized void cancel() {
    if (client != null) {
      client.cancel();
    }
  }
}
