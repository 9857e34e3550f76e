/*
 * Runs three chained requests for a deploy code: an unlink call for the device id, then the deploy
 * call, then a team lookup. Each request is sent with the next step number, so the three replies
 * come back as STEP_ONE, STEP_TWO and STEP_THREE. The team lookup is sent only when the deploy
 * result is 20200 and the parsed data carries a non-empty team code, so teamsJson can stay null
 * even after a successful deploy. Other results go to parseMessages, with a two-second wait first
 * for codes listed per step. mapHttpToState maps 41409 on HTTP 200 to RESULT_RETRY.
 */
package app.braravik.task2;

import android.text.TextUtils;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase.Response;
import braravik.http.HttpClientBase.ResultCode;
import app.net.request.TeamRequest;
import app.net.request.UnlinkSrsRequest;
import braravik.request.DeployRequest;
import app.braravik.task.BraravikTask;

import com.galsario.braravik.json.BraravikDeployJson;
import com.galsario.braravik.json.BraravikTeamsJson;

public class DeployTeamTask extends BraravikTask
{
    public static final int RESULT_RETRY = 16;

    /**
     * These numbers tag each sent request, and onResponse matches the reply back by the same
     * number.
     */
    private static final int STEP_ONE = 1;
    private static final int STEP_TWO = 2;
    private static final int STEP_THREE = 3;

    private String        deployCode;
    private BraravikDeployJson deployJson;
    /**
     * Null unless the team lookup was sent and its reply returned 20200.
     */
    private BraravikTeamsJson  teamsJson;

    public BraravikDeployJson getDeployJson()
    {
        return deployJson;
    }

    public String getDeployCode()
    {
        return deployCode;
    }

    public BraravikTeamsJson getTeamsJson()
    {
        return teamsJson;
    }

    public DeployTeamTask(Account2 context, String deployKey)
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
                // Step 0 starts the chain with an unlink for this device's id rather than with the
                // deploy itself.
                sendRequest(STEP_ONE, new UnlinkSrsRequest(getContext(), getContext().getDeviceId()));
                break;

            case STEP_ONE:
                if (resultCode == ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode())
                {
                    int result = response.getResult();
                    final String message = response.getMessages();
                    // Commands from each of the three replies go to parseAndAddCommand, not to
                    // resetCommands as in the single-request tasks.
                    parseAndAddCommand(response.getCommands());
                    response.getData();
                    switch (result)
                    {
                        case 20200:
                            break;

                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                        case 42404:
                            // pause before reporting these errors
                            try {
                                // This wait runs before the deploy request below is sent, so these
                                // unlink results delay the deploy by two seconds.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) { Thread.currentThread().interrupt(); }

                        default:
                            parseMessages(message);
                    }
                }
                // the deploy request is sent whatever the unlink result was
                sendRequest(step+1, new DeployRequest(getContext(), deployCode));
                break;

            case STEP_TWO:
                if (resultCode == ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode())
                {
                    int result = response.getResult();
                    final String message = response.getMessages();
                    parseAndAddCommand(response.getCommands());
                    final String data = response.getData();
                    switch (result)
                    {
                        case 20200:
                            deployJson = NumberAdapters.getGson().fromJson(data, BraravikDeployJson.class) ;
                            // A null result from Gson, or a missing or empty team code, ends the
                            // chain here without a team lookup.
                            if (deployJson != null &&
                                !TextUtils.isEmpty(deployJson.getTeamCode()))
                            {
                                sendRequest(STEP_THREE, new TeamRequest(getContext(), deployJson.getTeamCode()));
                            }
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
                        // Same codes as the deploy step of DeployTask; 41409 also becomes
                        // RESULT_RETRY in mapHttpToState.
                        case 41409:
                            // pause before reporting these errors
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                        default:
                            parseMessages(message);
                    }
                }
                break;

            case STEP_THREE:
                if (resultCode == ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode())
                {
                    int result = response.getResult();
                    final String message = response.getMessages();
                    parseAndAddCommand(response.getCommands());
                    final String data = response.getData();
                    switch (result)
                    {
                        case 20200:
                            // Set only here, so a failed lookup leaves teamsJson null while
                            // deployJson keeps the value parsed in step 2.
                            teamsJson = NumberAdapters.getGson().fromJson(data, BraravikTeamsJson.class) ;
                            break;
                        case 40404:
                        case 40416:
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                            // pause before reporting these errors
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                        default:
                            parseMessages(message);
                    }
                }
                break;
        }
        // Every step, including those that sent a follow-up request, ends by passing its arguments
        // to the superclass.
        return super.onResponse(step, resultCode, response);
    }

    @Override
    protected int mapHttpToState(int status, int code)
    {
        // The override depends only on status and code, not on which of the three steps produced
        // the reply.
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
