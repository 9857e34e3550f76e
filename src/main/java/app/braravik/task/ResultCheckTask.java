/*
 * Sends one init-source request with the given code and reports the outcome through the base
 * class; no reply data is kept. Any code other than 20200 has its messages parsed, with no pause.
 */
package app.braravik.task;

import java.net.HttpURLConnection;

import braravik.core.Account2;
import braravik.http.HttpClientBase;
import app.net.request.InitSrcRequest;

public class ResultCheckTask extends BraravikTask {
    private static final int STEP_START = 1;
    /**
     * Forwarded unchanged to InitSrcRequest.
     */
    private Integer code;

    public ResultCheckTask(Account2 context, Integer _code) {
        super(context);
        this.code = _code;
    }

    @Override
    protected boolean onResponse(int token, HttpClientBase.ResultCode resultCode, HttpClientBase.Response response) {
        switch (token) {
            case 0: {
                sendRequest(STEP_START, new InitSrcRequest(getContext(), code));
                break;
            }
            case STEP_START: {
                // Transport failures and non-200 statuses skip parsing and go straight to the base
                // call.
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                    int braravikCode = response.getResult();
                    String errJsonStr = response.getMessages();
                    resetCommands(response.getCommands());

                    response.getData();
                    // 20200 is the only code that skips parseMessages.
                    if (braravikCode != 20200) {
                        parseMessages(errJsonStr);
                    }
                }
                break;
            }
        }
        return super.onResponse(token, resultCode, response);
    }
}
