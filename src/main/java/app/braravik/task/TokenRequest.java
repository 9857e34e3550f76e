/*
 * Sends a WakeupSrsRequest for an account name and handles its reply. Step 0 sends with the
 * literal step 1, which equals STATE_SENT. The reply is read only on transport success with HTTP
 * 200, and every path ends in the base class's onResponse.
 */
package app.braravik.task;

import braravik.core.Account2;
import braravik.http.HttpClientBase;
import app.net.request.WakeupSrsRequest;

/**
 * Sends a request for the given account to the server.
 * On the listed error codes it waits briefly before the server messages are parsed.
 */
public class TokenRequest extends BraravikTask {
    private static final int STATE_SENT = 1;
    private String account;

    /**
     * The Account2 goes to the base class, while the String parameter is the account name sent to
     * the server.
     */
    public TokenRequest(Account2 inAccount, String account) {
        super(inAccount);
        this.account = account;
    }

    @Override
    protected boolean onResponse(int step, HttpClientBase.ResultCode result, HttpClientBase.Response response) {
        switch (step) {
            case 0:
                sendRequest(1, new WakeupSrsRequest(getContext(), account));
                break;
            case STATE_SENT: {
                if (result == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int apiErrCode = response.getResult();
                    String message = response.getMessages();
                    resetCommands(response.getCommands());
                    String data = response.getData();

                    // No code returns early: 20200 and every other code reach parseMessages. The
                    // seven listed codes sleep two seconds first, and an interrupt ends the sleep
                    // with the flag restored.
                    switch (apiErrCode) {
                        case 40416:
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                        case 42404:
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
