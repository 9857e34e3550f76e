/*
 * Sends one RemoveTokenRequest with the stored session key and reads its reply. Start arrives as
 * source 0 and sends source 1; the reply comes back as case 1. On a transport success with status
 * 200, commands are reset from the reply. A 20200 result returns at once, while other codes parse
 * the message array. The base callback then computes the state and reports the task finished.
 */
package app.braravik.task;

import braravik.core.Account2;
import braravik.http.HttpClientBase.Response;
import braravik.http.HttpClientBase.ResultCode;
import app.net.request.RemoveTokenRequest;

public class SessionTask extends BraravikTask {

    private String sessionKey;

    public SessionTask(Account2 context, String session) {
        super(context);
        this.sessionKey = session;
    }

    /**
     * Returns the key given to the constructor; nothing here changes it.
     */
    public String getSessionKey() {
        return sessionKey;
    }

    @Override
    protected boolean onResponse(int source, ResultCode result, Response resp) {
        switch (source) {
            case 0:
                // Source 1 is a literal here and must match case 1 below.
                sendRequest(1, new RemoveTokenRequest(getContext(), sessionKey));
                break;
            case 1:
                // Only this branch touches resp; on source 0 it is null.
                if (result == ResultCode.HTTP_RESULT_SUCC && 200 == resp.getStatusCode()) {
                    int code = resp.getResult();
                    String message = resp.getMessages();

                    resetCommands(resp.getCommands());
                    resp.getData();
                    // 20200 skips parseMessages. The listed codes block this callback thread for 2
                    // seconds, then messages are parsed. An interrupt ends the wait early and
                    // the interrupt flag is restored.
                    switch (code) {
                        case 20200:
                            // Leaves the message list as it was, so the callback's message is
                            // appended to the existing list.
                            return super.onResponse(source, result, resp);
                        // This list has 40409 but not 42404, so a 42404 reply is parsed without
                        // waiting.
                        case 40409:
                        case 40416:
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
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
        return super.onResponse(source, result, resp);
    }

}
