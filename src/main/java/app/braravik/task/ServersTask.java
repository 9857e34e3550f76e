/*
 * Loads the server list with a single request. Either constructor fixes a force flag, a verbosity
 * level and a filter; token 0 sends them in an SrsListRequest; and a 20200 reply is parsed into
 * serversJson for getServers. Other codes have their messages parsed, after a two-second pause for
 * the listed ones.
 */
package app.braravik.task;

import com.galsario.braravik.json.BraravikServersJson;

import java.net.HttpURLConnection;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.SrsListRequest;

public class ServersTask extends BraravikTask {
    private static final int STEP_LOAD = 1;
    private static final int STEP_RETRY = 2;
    private boolean forceFlag;
    private String filter;
    private BraravikServersJson serversJson;
    /**
     * Holds only the level number: 0 for VERBOSE, 1 for SIMPLE, 2 for COMPACT.
     */
    private Integer format;

    /**
     * _format must be non-null, because its level is read here.
     */
    public ServersTask(Account2 context, boolean forceRefresh, Verbosity _format, String filter2) {

        super(context);
        this.forceFlag = forceRefresh;
        this.filter = filter2;
        this.format = _format.getLevel();

    }

    public BraravikServersJson getServers() {
        // Returns null until a 20200 reply has been parsed.
        return serversJson;
    }

    @Override
    protected boolean onResponse(int token, HttpClientBase.ResultCode resultCode, HttpClientBase.Response response) {
        switch (token) {
            case 0: {
                // Sends forceFlag, format and filter as stored by whichever constructor ran.
                sendRequest(STEP_LOAD, new SrsListRequest(getContext(), forceFlag, format, filter));
                break;
            }
            case STEP_LOAD: {
                // Transport failures and non-200 statuses skip parsing and go straight to the base
                // call.
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                    int braravikCode = response.getResult();
                    String errJsonStr = response.getMessages();
                    resetCommands(response.getCommands());

                    final String dataJsonStr = response.getData();
                    switch (braravikCode) {
                        case 20200: {
                            serversJson = NumberAdapters.getGson().fromJson(dataJsonStr, BraravikServersJson.class);
                            return super.onResponse(token, resultCode, response);
                        }
                        // These codes block for 2000 ms before parseMessages; the list includes
                        // 42404.
                        case 40402:
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                        case 42404: {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            break;
                        }
                    }
                    parseMessages(errJsonStr);
                }
                break;
            }
        }
        return super.onResponse(token, resultCode, response);
    }

    /**
     * Levels the server list request can ask for; the task keeps only the number from getLevel.
     */
    public enum Verbosity {
        VERBOSE(0),
        SIMPLE(1),
        COMPACT(2);

        private int level;

        Verbosity(int _level) {
            this.level = _level;
        }

        public int getLevel() {
            return this.level;
        }
    }

    /**
     * Boolean form: true maps to level 1 and false to level 0, so this constructor never requests
     * level 2.
     */
    public ServersTask(Account2 context, boolean forceRefresh, boolean simpleFormat, String filter) {

        super(context);
        this.forceFlag = forceRefresh;

        this.format = simpleFormat ? Verbosity.SIMPLE.getLevel() : Verbosity.VERBOSE.getLevel();
        this.filter = filter;
    }
}
