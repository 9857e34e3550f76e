package app.braravik.request2;

import app.braravik.config.ApiConfig;
import app.http.HttpClient;
import app.braravik.request.BraravikRequest;

public class RequestTask extends ApiTask {

    private String userName;

    public RequestTask(ApiConfig config, String userName) {
        super(config);
        this.userName=userName;
    }

    @Override
    protected boolean handleEvent(int state, HttpClient.ResultCode code, HttpClient.HttpResponse response) {
        switch (state) {
            case STEP_START:
                // This is a single step: the reply to this BraravikRequest is tagged STEP_END and
                // left entirely to the base handler.
                sendRequest(STEP_END,new BraravikRequest(getConfig(), userName));
                break;
        }
        return super.handleEvent(state, code, response);
    }

}
