/*
 * Runs one BaseRequest given by the caller as a single-step task. On STEP_START it sends nextTask
 * tagged STEP_END, and every event, including that reply, then goes to the base handleEvent.
 */
package app.braravik.request2;

import app.braravik.config.ApiConfig;
import app.http.HttpClient;
import app.braravik.request.BaseRequest;

public class ChainTask extends ApiTask {

    private BaseRequest nextTask ;

    public ChainTask(ApiConfig config, BaseRequest task) {
        super(config);
        nextTask =task;
    }

    @Override
    protected boolean handleEvent(int state, HttpClient.ResultCode code, HttpClient.HttpResponse response) {
        switch (state) {
            case STEP_START:
                sendRequest(STEP_END, nextTask);
                break;
        }
        return super.handleEvent(state, code, response);
    }

}
