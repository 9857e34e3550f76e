/*
 * Sends a single DeleteSrsRequest carrying the stored device token and reads its reply. The start
 * call reaches onResponse as source 0 and sends the request as REQUEST_SOURCE. When the reply
 * arrives with a transport success and HTTP 200, commands are replaced from the response, and
 * messages are replaced if the reply carries a non-empty array. The base callback then maps the
 * result to a state and reports the task finished.
 */
package app.braravik.task;

import app.net.request.DeleteSrsRequest;
import braravik.core.Account2;
import braravik.http.HttpClientBase.Response;
import braravik.http.HttpClientBase.ResultCode;

import java.net.HttpURLConnection;

public class DeviceTask extends BraravikTask {
    /**
     * Reply id matched by the second case; the base callback hands it back unchanged.
     */
    private static final int REQUEST_SOURCE = 0x01;
    private String deviceToken;

    public DeviceTask(Account2 context, String deviceToken) {
        super(context);
        this.deviceToken = deviceToken;
    }

    @Override
    protected boolean onResponse(int source, ResultCode result, Response resp) {
        switch (source) {
            case 0:
                sendRequest(REQUEST_SOURCE, new DeleteSrsRequest(getContext(), deviceToken));
                break;
            case REQUEST_SOURCE:
                // A failed transport or a non-200 status skips all parsing here, leaving the
                // earlier commands and messages. The callback still reports a state for the
                // result.
                if (result == ResultCode.HTTP_RESULT_SUCC && HttpURLConnection.HTTP_OK == resp.getStatusCode()) {
                    int code = resp.getResult();
                    String message = resp.getMessages();

                    // Clears commands even if the reply has none, so getLastCommand then returns
                    // null.
                    resetCommands(resp.getCommands());
                    resp.getData();
                    // The listed codes block the callback thread 2 seconds. An interrupt ends the
                    // wait early and the interrupt flag is restored.
                    switch (code) {
                        case 40416:
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                        case 42404:
                            // Known client errors: wait 2 seconds
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            break;
                    }
                    parseMessages(message);
                }
                break;
        }
        // Returning false lets the callback treat the single request as done and report isFinish
        // true.
        return super.onResponse(source, result, resp);
    }
}
