/*
 * Requests relay information for a server id and token, optionally through a proxy host, and keeps
 * the parsed reply. setProxyHost must be called before the task reaches step 0, since the host is
 * read only when the request is built. A 20200 result fills relayInfo, which getRelayJson unwraps.
 * Other results go to parseMessages, some after a two-second wait. mapHttpToState turns 40402 and
 * 41404 into state 4 and 50503 into RESULT_RETRY.
 */
package app.braravik.task2;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase.Response;
import braravik.http.HttpClientBase.ResultCode;
import braravik.request.RelayRequest;
import app.braravik.task.BraravikTask;

import com.galsario.braravik.json.BraravikRelayInfoJson;

public class RelayInfoTask extends BraravikTask
{
    public static final int RESULT_RETRY = 16;

    private String            relayToken;
    private BraravikRelayInfoJson relayInfo;
    private String              serverId;
    private String              proxyHost;

    public BraravikRelayInfoJson.BraravikRelayJson getRelayJson()
    {
        // Returns null until a 20200 reply has been parsed into a non-null object.
        return relayInfo != null ? relayInfo.getRelayInfo() : null;
    }

    public RelayInfoTask(Account2 context, String serviceId, String token)
    {
        super(context);
        serverId = serviceId;
        relayToken = token;
    }

    public void setProxyHost(String host)
    {
        proxyHost = host;
    }

    @Override
    protected boolean onResponse(int step, ResultCode resultCode, Response response)
    {
        switch (step)
        {
            case 0:
                Account2 context = getContext();
                // A null or empty host leaves the shared context in use for the request.
                if (proxyHost != null && proxyHost.length() != 0)
                {
                    // use a copy of the context so the shared one keeps its settings
                    context = new Account2.Builder(context).build();
                    context.setProxyHost(proxyHost);
                }
                // When a proxy is set, RelayRequest receives the copy, so only this request
                // carries the proxy host.
                sendRequest(step+1, new RelayRequest(context, serverId, relayToken));
                break;

            case 1:
                if (resultCode == ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode())
                {
                    int code = response.getResult();
                    final String data = response.getData();
                    final String mds = response.getMessages();
                    resetCommands(response.getCommands());
                    switch (code)
                    {
                        case 20200:
                            relayInfo = NumberAdapters.getGson().fromJson(data, BraravikRelayInfoJson.class) ;
                            break;
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                        case 42404:
                        // 50503 both waits here and maps to RESULT_RETRY in mapHttpToState, while
                        // 40402 maps to state 4 without waiting.
                        case 50503:
                            // pause before reporting these errors
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                        default:
                            parseMessages(mds);
                    }
                }
                break;
        }
        return super.onResponse(step, resultCode, response);    }

    @Override
    protected int mapHttpToState(int status, int code)
    {
        int state = super.mapHttpToState(status, code);
        if (status == 200)
        {
            switch (code)
            {
                case 40402:
                case 41404:
                    // Worked case: status 200 with 41404 gives 4, and with 50503 gives 16. Any
                    // other status keeps the inherited state, even for these codes.
                    state = 4;
                    break;
                case 50503:
                    state = RESULT_RETRY;
                    break;
            }
        }
        return state;
    }
}
