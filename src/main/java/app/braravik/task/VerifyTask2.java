/*
 * Sends one reset-password request with the token given to the constructor and reports any
 * non-success result through parseMessages.
 */
package app.braravik.task;

import braravik.core.Account2;
import braravik.http.HttpClientBase;
import app.net.request.ResetPasswordRequest;

public class VerifyTask2 extends BraravikTask {
    private String token;

    public VerifyTask2(Account2 context, String token) {
        super(context);
        this.token = token;
    }

    @Override
    protected boolean onResponse(int step, HttpClientBase.ResultCode resultCode, HttpClientBase.Response response) {
        switch (step) {
            case 0: {
                // The reply to this request is handled as step 1.
                sendRequest(1, new ResetPasswordRequest(getContext(), token));
                break;
            }
            case 1: {
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int result = response.getResult();
                    String messages = response.getMessages();
                    resetCommands(response.getCommands());
                    String data = response.getData();

                    switch (result) {
                        // No data is read on success; the result goes to the base class unchanged.
                        case 20200:
                            break;
                        default:
                            // Only these three codes wait two seconds, blocking the calling
                            // thread; every result other than 20200 is reported.
                            if (result == 40417 ||
                                    result == 40422 ||
                                    result == 41404) {
                                // wait a moment before reporting these errors
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    // the error is still reported below
                                    Thread.currentThread().interrupt();
                                }
                            }
                            parseMessages(messages);
                            break;
                    }

                }
            }
            // This break ends step 1 after its block; every step, including any unhandled number,
            // then reaches the return below.
            break;
        }
        return super.onResponse(step, resultCode, response);
    }
}
