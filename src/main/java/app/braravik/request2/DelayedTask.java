/*
 * Sends one ResetRequest for the given service name. When the reply arrives successfully with
 * status 404 or 422, it blocks the calling thread for two seconds before the base handleEvent
 * processes that reply. Every event ends in the base handler.
 */
package app.braravik.request2;

import android.os.SystemClock;

import app.braravik.config.ApiConfig;
import app.http.HttpClient;
import app.braravik.request.ResetRequest;

import java.net.HttpURLConnection;

public class DelayedTask extends ApiTask {
    private String serviceName=null;

    public DelayedTask(ApiConfig config, String service) {
        super(config);
        serviceName =service;
    }

    @Override
    protected boolean handleEvent(int state, HttpClient.ResultCode code, HttpClient.HttpResponse response) {
        switch (state) {
            case STEP_START:
                sendRequest(STEP_END,new ResetRequest(getConfig(), serviceName));
                break;
            case STEP_END:{
                if (code==HttpClient.ResultCode.HTTP_RESULT_SUCC) {
                    final int statusCode=response.getStatusCode();
                    switch (statusCode) {
                        case HttpURLConnection.HTTP_NOT_FOUND:
                        case 422:
                            // SystemClock.sleep keeps sleeping through interrupts, so this pause
                            // lasts the full 2000 ms and delays whatever the base handler then
                            // does with the reply.
                            SystemClock.sleep(2000);
                            break;
                    }
                }
                break;
            }
        }
        return super.handleEvent(state, code, response);
    }
}
