/*
 * Runs a two-step exchange that sends a signup request built from a client id, key and secret, and
 * then reads the server's reply. onResponse is entered with step 0 to send the request, which is
 * tagged with step 1, and again with step 1 for its reply. Every path, including any other step
 * value and a failed or non-200 reply, ends by handing the same arguments to the base class's
 * onResponse.
 */
package app.braravik.task;

import braravik.core.Account2;
import braravik.http.HttpClientBase;
import app.net.request.SignupRequest;

/**
 * Sends the client id, key and secret to the server.
 * On the listed error codes it waits briefly before the server messages are parsed.
 */
public class ActivationRequest extends BraravikTask {
    private String clientId = null, clientKey = null, clientSecret = null;

    public ActivationRequest(Account2 account, String inClientId, String inClientKey, String inClientSecret) {
        super(account);
        clientId = inClientId;
        clientKey = inClientKey;
        clientSecret = inClientSecret;
    }

    @Override
    protected boolean onResponse(int step, HttpClientBase.ResultCode result, HttpClientBase.Response response) {
        switch (step) {
            case 0:
                sendRequest(1, new SignupRequest(getContext(), clientId, clientKey, clientSecret));
                break;

            case 1: {
                if (result == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int apiErrCode = response.getResult();
                    String message = response.getMessages();
                    resetCommands(response.getCommands());
                    String data = response.getData();

                    // Result 20200 returns at once, so its server messages are not parsed. Codes
                    // 40417 and 40422 first block this thread for 2000 ms, and an interrupt ends
                    // the wait early with the thread's interrupt flag restored. Any other code
                    // goes straight to parseMessages.
                    switch (apiErrCode) {
                        case 20200:
                            return super.onResponse(step, result, response);

                        case 40417:
                        case 40422:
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
        }
        return super.onResponse(step, result, response);

    }
}
