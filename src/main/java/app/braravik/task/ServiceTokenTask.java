/*
 * Asks the server once to create a service token from the constructor's values and keeps the token
 * reply. Step 0 sends the request. Step 1 stores a 20200 reply for getToken and getTokens; any
 * other result goes to parseMessages, after a two-second wait for the listed codes.
 */
package app.braravik.task;

import com.galsario.braravik.json.BraravikServiceTokenJson;
import com.galsario.braravik.json.BraravikServiceTokensJson;

import java.util.List;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.NewTokenRequest;

public class ServiceTokenTask extends BraravikTask {
    private String token;
    private int mode;
    private int kind;
    private int status;

    private BraravikServiceTokensJson tokens;
    /**
     * Boxed from the int constructor argument, so it is never null.
     */
    private Integer category;

    public ServiceTokenTask(Account2 context, int category, int mode, int kind, int status, String token) {
        super(context);

        this.mode = mode;
        this.kind = kind;
        this.status = status;
        this.token = token;
        this.category = category;
    }

    /**
     * Null until a 20200 reply has been stored; getTokens behaves the same.
     */
    public BraravikServiceTokenJson getToken() {
        if (tokens != null)
            return tokens.getToken();
        return null;
    }

    public List<BraravikServiceTokenJson> getTokens() {
        if (tokens != null)
            return tokens.getTokens();
        return null;
    }


    @Override
    protected boolean onResponse(int step, HttpClientBase.ResultCode resultCode, HttpClientBase.Response response) {
        switch (step) {
            case 0: {
                sendRequest(1, new NewTokenRequest(getContext(),category, mode, kind, status, token));
                break;
            }
            case 1:
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int result = response.getResult();
                    String messages = response.getMessages();
                    resetCommands(response.getCommands());

                    String data = response.getData();

                    switch (result) {
                        case 20200:
                            tokens = NumberAdapters.getGson().fromJson(data, BraravikServiceTokensJson.class);
                            // Success returns here, so parseMessages below runs only for other
                            // results.
                            return super.onResponse(step, resultCode, response);
                        case 40402:
                        case 40416:
                        case 40417:
                        case 41401:
                        case 41403:
                        case 41404:
                            // wait a moment before reporting these errors
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                // This break, like the one after it, only leaves the inner switch,
                                // so parseMessages still runs.
                                break;
                            }
                            break;
                    }
                    parseMessages(messages);
                }
                break;
        }

        // Step 0, failed replies and unhandled steps reach here with the original result code.
        return super.onResponse(step, resultCode, response);
    }
}
