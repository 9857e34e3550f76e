/*
 * Sends one ServiceDeleteRequest for targetName on STEP_START. Its reply, tagged STEP_END, is then
 * judged by the base handleEvent like every other event.
 */
package app.braravik.request2;

import app.braravik.config.ApiConfig;
import app.http.HttpClient;
import app.braravik.request.ServiceDeleteRequest;

public class ProbeTask extends ApiTask {

    /**
     * Name of the service to delete, fixed at construction.
     */
    private String targetName;

    public ProbeTask(ApiConfig config, String targetName) {
        super(config);
        this.targetName =targetName;
    }

    @Override
    protected boolean handleEvent(int state, HttpClient.ResultCode code, HttpClient.HttpResponse response) {
        switch (state) {
            case STEP_START: {
                sendRequest(STEP_END,new ServiceDeleteRequest(getConfig(), targetName));
                break;
            }
            case STEP_END: {
                if (code==HttpClient.ResultCode.HTTP_RESULT_SUCC) {
                    int statusCode=response.getStatusCode();
                }
                break;
            }
        }
        return super.handleEvent(state, code, response);
    }

}
