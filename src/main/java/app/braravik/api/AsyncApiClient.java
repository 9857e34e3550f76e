/*
 * Runs UrlConnectionClient requests on a supplied executor, and falls back to the superclass send
 * and cancel when that executor is null. Only the Future of the latest submission is kept, so
 * cancel can stop at most that one request.
 */
package app.braravik.api;

import braravik.http.HttpClientBase;
import braravik.http.HttpRequest;
import braravik.http.UrlConnectionClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncApiClient extends UrlConnectionClient {
  private final static Logger logger2 = LoggerFactory.getLogger("ST-Braravik");
  private ExecutorService executor2;
  private Future<?> future;

  public AsyncApiClient(ExecutorService executor) {
    executor2 = executor;
  }

  @Override
  public void send(final int uid, final HttpRequest request, final HttpClientBase.ResponseListener listener) {
    if (executor2 == null) {
      super.send(uid, request, listener);
      return;
    }
    // Exceptions thrown by the task are logged inside the wrapper; otherwise they would be held
    // silently in the Future.
    final RequestTask requestTask = new RequestTask(uid, request, listener);
    // Each send replaces the stored Future, so earlier submissions can no longer be cancelled
    // through this class.
    future = executor2.submit(new Runnable() {
      @Override
      public void run() {
        try {
          requestTask.run();
        } catch (Exception ex) {
          logger2.error("Exception\n", ex);
        }
      }
    });
  }

  public void setExecutor2(ExecutorService executor2) {
    this.executor2 = executor2;
  }

  @Override
  public void cancel() {
    if (executor2 == null) {
      super.cancel();
      return;
    }
    if (future != null) {
      future.cancel(true);
      future = null;
    }
  }
}
