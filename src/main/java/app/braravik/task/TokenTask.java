/*
 * Fetches service token information for a session and keeps the parsed tokens. Start arrives as
 * source 0 and sends a TokenInfoRequest as source 1 with the session key, optional reset ttl and
 * app id. On a transport success with status 200, commands are reset. A 20200 result then parses
 * the data field into the token holder that getToken and getTokens read. Other codes parse
 * messages, some after a pause. The mapHttpToState override gives two JSON results their own
 * states on top of the base mapping.
 */
package app.braravik.task;

import app.net.request.TokenInfoRequest;
import com.galsario.braravik.json.BraravikServiceTokenJson;
import com.galsario.braravik.json.BraravikServiceTokensJson;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase.Response;
import braravik.http.HttpClientBase.ResultCode;

import java.net.HttpURLConnection;
import java.util.List;

public class TokenTask extends BraravikTask {

    private String sessionKey;
    private Integer resetTtl;
    private String appId;
    private BraravikServiceTokensJson tokensJson;
    public TokenTask(Account2 context, String sessionKey, Integer resetTtl) {
        // The short form passes a null app id to the full constructor.
        this(context, sessionKey, resetTtl, null);
    }

    public TokenTask(Account2 context, String sessionKey, Integer resetTtl, String appId) {
        super(context);

        this.sessionKey = sessionKey;
        this.resetTtl = resetTtl;
        this.appId = appId;
    }

    /**
     * Both values sit at or above RESULT_USER: 16 is described as RESULT_USER and 17 as
     * RESULT_USER +1.
     */
    public static final int RESULT_JSON_40416 = 0x10;
    public static final int RESULT_JSON_40409 = 0x11;
    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Null until a 20200 reply has been parsed, and also when that reply had no data.
     */
    public BraravikServiceTokenJson getToken() {
        return (tokensJson != null) ? tokensJson.getToken() : null;
    }

    public List<BraravikServiceTokenJson> getTokens() {
        return (tokensJson != null) ? tokensJson.getTokens() : null;
    }

    @Override
    protected boolean onResponse(int source, ResultCode result, Response resp) {
        switch (source) {
            case 0:
                sendRequest(1, new TokenInfoRequest(getContext(), sessionKey, resetTtl, appId));
                break;
            case 1:
                if (result == ResultCode.HTTP_RESULT_SUCC && 200 == resp.getStatusCode()) {
                    int code = resp.getResult();
                    String message = resp.getMessages();

                    resetCommands(resp.getCommands());
                    String data = resp.getData();
                    // The listed codes block the callback thread 2 seconds. An interrupt ends the
                    // wait early and the interrupt flag is restored.
                    switch (code) {
                        case 20200:
                            // Malformed data throws JsonSyntaxException to the base callback,
                            // which reports HTTP_RESULT_FAILED and so RESULT_ERROR. In that case
                            // tokensJson keeps its earlier value.
                            tokensJson = NumberAdapters.getGson().fromJson(data, BraravikServiceTokensJson.class);
                            return super.onResponse(source, result, resp);
                        // 40409 and 40416 pause here and also get their own states in
                        // mapHttpToState.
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

    /**
     * Starts from the base result and only overrides for HTTP 200. For example, 200 with 40409
     * gives 17 instead of RESULT_ERROR, while 200 with 41401 stays RESULT_AUTHFAIL.
     */
    @Override
    protected int mapHttpToState(int statusCode, int jsonResult) {
        int taskState = super.mapHttpToState(statusCode, jsonResult);
        if (statusCode == HttpURLConnection.HTTP_OK) {
            switch (jsonResult) {
                case 40409:
                    taskState = RESULT_JSON_40409;
                    break;
                case 40416:
                    taskState = RESULT_JSON_40416;
                    break;
            }
        }
        return taskState;
    }
}
