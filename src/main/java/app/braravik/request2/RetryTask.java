package app.braravik.request2;

import app.braravik.config.ApiConfig;
import app.http.HttpClient;

/**
 * The task delegate to another task, and perform retry when the delegated task fails
 * due to timeout.
 *
 */
public class RetryTask extends ApiTask {

    private ApiTask delegate;

    private int retryCount=0;
    private int lastState=0;

    private static final int MAX_RETRIES=3;

    public RetryTask(ApiConfig config, ApiTask delegate) {
        super(config);
        this.delegate =delegate;
        delegate.eventHandler = this;
    }

    @Override
    protected boolean handleEvent(int state, HttpClient.ResultCode code, HttpClient.HttpResponse response) {
        boolean result=false;

        // The retry count is kept per state, so moving to another state starts it again from zero.
        if (state!= lastState) {
            retryCount =0;
            lastState = state;
        }

        result= delegate.handleEvent(state,code,response);
        if (!result && HttpClient.ResultCode.HTTP_RESULT_TIMEOUT==code) {
            // The post-increment compares the old count, so counts 0 through 2 pass. That means up
            // to three timeouts per state are reported as handled.
            if (retryCount++ <MAX_RETRIES) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Setting the listener, starting and cancelling all go straight to the delegate.
     */
    @Override
    public ApiTask setListener(TaskListener listener) {
        delegate.setListener(listener);
        return this;
    }

    @Override
    public ApiTask start() {
        delegate.start();
        return this;
    }

    @Override
    public ApiTask startWithListener(TaskListener listener) {
        delegate.startWithListener(listener);
        return this;
    }

    @Override
    public ApiTask cancel() {
        delegate.cancel();
        return this;
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
