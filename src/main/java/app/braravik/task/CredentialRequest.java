/*
 * Sends an account name and password through a RenameSrsRequest and handles its reply. Step 0
 * sends with the literal step 1, which equals STATE_SENT, so the reply lands in the second case.
 * Replies that failed in transport or are not HTTP 200 pass straight to the base class without
 * being read.
 */
package app.braravik.task;

import braravik.core.Account2;
import braravik.http.HttpClientBase;
import app.net.request.RenameSrsRequest;

/**
 * Sends the account and password to the server.
 * On the listed error codes it waits briefly before the server messages are parsed.
 */
public class CredentialRequest extends BraravikTask {
    /**
     * Step under which the reply is handled; the literal 1 passed in step 0 must stay equal to it,
     * or replies would skip this case.
     */
    private static final int STATE_SENT = 1;
    private String account;
    private String password;

    public CredentialRequest(Account2 account, String userAccount, String userPassword) {
        super(account);
        this.account = userAccount;
        password = userPassword;
    }

    @Override
    protected boolean onResponse(int step, HttpClientBase.ResultCode result, HttpClientBase.Response response) {
        switch (step) {
            case 0:
                sendRequest(1, new RenameSrsRequest(getContext(), account, password));
                break;
            case STATE_SENT: {
                if (result == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int apiErrCode = response.getResult();
                    String message = response.getMessages();
                    resetCommands(response.getCommands());
                    String data = response.getData();

                    // No result code returns early here: 20200 and every unlisted code fall
                    // through to parseMessages. The seven listed codes are first delayed by a
                    // two-second sleep, which an interrupt cuts short.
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
