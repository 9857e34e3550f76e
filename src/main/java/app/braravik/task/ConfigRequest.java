/*
 * Sends a string value together with an integer mode as a ConfigValueRequest and handles the
 * single reply. Step 0 sends the request under step 1. The step 1 branch reads the reply only when
 * the transport succeeded and the status is HTTP 200, and both steps finish in the base class's
 * onResponse.
 */
package app.braravik.task;

import braravik.core.Account2;
import braravik.http.HttpClientBase;
import app.braravik.core.request.ConfigValueRequest;

/**
 * Sends a value with its mode to the server.
 * On the listed error codes it waits briefly before the server messages are parsed.
 */
public class ConfigRequest extends BraravikTask {
    private String value;
    private int mode;

    /**
     * Returns the value given to the constructor; nothing in this class changes it.
     */
    public String getValue() {
        return value;
    }

    public ConfigRequest(Account2 inAccount, String inValue, int mode) {
        super(inAccount);
        value = inValue;
        this.mode = mode;
    }

    @Override
    protected boolean onResponse(int step, HttpClientBase.ResultCode result, HttpClientBase.Response response) {
        switch (step) {
            case 0:
                sendRequest(1, new ConfigValueRequest(getContext(), value, mode));
                break;

            case 1: {
                if (result == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int apiErrCode = response.getResult();
                    String message = response.getMessages();
                    resetCommands(response.getCommands());
                    String data = response.getData();

                    // 20200 returns without parsing messages. The seven listed codes block the
                    // calling thread for two seconds and then reach parseMessages, as every
                    // unlisted code does at once. An interrupt cuts the sleep short and sets the
                    // interrupt flag again so callers can still see it.
                    switch (apiErrCode) {

                        case 20200:
                            return super.onResponse(step, result, response);

                        case 40409:
                        case 40416:
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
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
