/*
 * Fetches deployment data for a deploy code in one round trip. Step 0 sends a DeployRequest tagged
 * as step 1. The reply for step 1 hands its commands to resetCommands. On result 20200 the data is
 * parsed into deployJson; any other result passes the messages to parseMessages, after a
 * two-second wait for a fixed set of codes. mapHttpToState turns result 41409 on an HTTP 200 into
 * RESULT_RETRY.
 */
package app.braravik.task2;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase.Response;
import braravik.http.HttpClientBase.ResultCode;
import braravik.request.DeployRequest;
import app.braravik.task.BraravikTask;

import com.galsario.braravik.json.BraravikDeployJson;

public class DeployTask extends BraravikTask
{
    /**
     * Returned by mapHttpToState in place of the inherited state, for result 41409 only.
     */
    public static final int RESULT_RETRY = 16;

    private String deployCode;
    /**
     * Stays null until a step 1 reply with result 20200 is parsed, so getDeployJson returns null
     * before that and after any other result.
     */
    private BraravikDeployJson deployJson;

    public BraravikDeployJson getDeployJson()
    {
        return deployJson;
    }

    public String getDeployCode()
    {
        return deployCode;
    }

    public DeployTask(Account2 context, String deployKey)
    {
        super(context);
        deployCode = deployKey;
    }

    @Override
    protected boolean onResponse(int step, ResultCode resultCode, Response response)
    {
        switch (step)
        {
            case 0:
                sendRequest(step+1, new DeployRequest(getContext(), deployCode));
                break;

            case 1:
                // Both a successful transport result and status 200 are needed; otherwise nothing
                // is parsed and the arguments go straight to the superclass.
                if (resultCode == ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode())
                {
                    int code = response.getResult();
                    final String data = response.getData();
                    final String mds = response.getMessages();
                    resetCommands(response.getCommands());
                    switch (code)
                    {
                        case 20200:
                            deployJson = NumberAdapters.getGson().fromJson(data, BraravikDeployJson.class) ;
                            break;
                        case 40402:
                        case 40403:
                        case 40404:
                        case 40416:
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                        case 41409:
                            // pause before reporting these errors
                            try {
                                // If the sleep is interrupted, the interrupt flag is set again so
                                // callers can still see it. Either way, control then falls through
                                // to default and parseMessages.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                        default:
                            parseMessages(mds);
                    }
                }
                break;
        }
        return super.onResponse(step, resultCode, response);
    }

    @Override
    protected int mapHttpToState(int status, int code)
    {
        // The inherited mapping is kept in every case except status 200 with code 41409; e.g.
        // (200, 41409) gives 16 while (200, 40402) keeps the inherited state.
        int state = super.mapHttpToState(status, code);
        if (status == 200)
        {
            switch (code)
            {
                case 41409:
                    return RESULT_RETRY;
            }
        }
        return state;
    }
}
