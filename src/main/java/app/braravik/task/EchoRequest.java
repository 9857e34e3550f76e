/*
 * Sends a message as an echo request and, on result 20200, parses the reply data with the shared
 * Gson instance into a BraravikEchoJson that getEcho exposes. The task shares its simple name with
 * the request class, so the request is referred to by its full package name.
 */
package app.braravik.task;

import com.galsario.braravik.json.BraravikEchoJson;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;

/**
 * Sends a message to the server and keeps the echo it returns.
 */
public class EchoRequest extends BraravikTask {
    private String message;
    private BraravikEchoJson echo;

    /**
     * Null until a 20200 reply has been parsed, and also null if that reply's data was null or
     * empty.
     */
    public BraravikEchoJson getEcho() {
        return echo;
    }

    public EchoRequest(Account2 account, String inMessage) {
        super(account);
        message = inMessage;
    }

    @Override
    protected boolean onResponse(int step, HttpClientBase.ResultCode result, HttpClientBase.Response response) {
        switch (step) {
            case 0:
                sendRequest(1, new app.net.request.EchoRequest(getContext(), message));
                break;

            case 1: {
                if (result == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int apiErrCode = response.getResult();
                    String message = response.getMessages();
                    resetCommands(response.getCommands());
                    String data = response.getData();

                    // Only 20200 is handled; no code leads to parseMessages in this task. For any
                    // other code echo keeps its earlier value.
                    switch (apiErrCode) {
                        case 20200: {
                            echo = NumberAdapters.getGson().fromJson(data, BraravikEchoJson.class);
                            break;
                        }
                    }
                }

                break;
            }
        }

        return super.onResponse(step, result, response);

    }
}
