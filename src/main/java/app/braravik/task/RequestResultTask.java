/*
 * Wraps any caller-built request in a task so it runs through the shared callback, listener and
 * state mapping. The start call sends the request as source 1. Each call of onResponse records the
 * result and response it got, so the raw reply can be read after the listener fires.
 */
package app.braravik.task;

import app.net.request.BaseRequest;
import braravik.core.Account2;
import braravik.http.HttpClientBase;

public class RequestResultTask  extends BraravikTask {

    private BaseRequest request;

    private HttpClientBase.ResultCode lastHttpResult;

    private HttpClientBase.Response lastResponse;

    public RequestResultTask(Account2 context, BaseRequest baseRequest) {
        super(context);
        this.request = baseRequest;
    }

    public BaseRequest getRequest() {
        return request;
    }

    public HttpClientBase.Response getLastResponse() {
        return lastResponse;
    }

    public HttpClientBase.ResultCode getLastHttpResult() {
        return lastHttpResult;
    }

    @Override
    protected boolean onResponse(int source, HttpClientBase.ResultCode result, HttpClientBase.Response resp) {
        switch (source) {
            case 0:
                // The request object is reused on every start; no new instance is built.
                sendRequest(1, request);
                break;

        }
        // Also runs for the start call, which stores HTTP_RESULT_UNKNOWN and a null response until
        // the reply overwrites them.
        lastHttpResult = result;
        lastResponse = resp;
        return super.onResponse(source, result, resp);
    }
}
