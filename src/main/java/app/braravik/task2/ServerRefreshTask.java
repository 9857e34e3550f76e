/*
 * Same single-request shape as the server config task, but it sends an InitSrsRequest. Step 0
 * sends it with the stored server description. The STEP_ONE reply hands its commands to
 * resetCommands and, unless the result is 20200, its messages to parseMessages. Nothing from the
 * reply is kept.
 */
package app.braravik.task2;

import braravik.core.Account2;
import braravik.http.HttpClientBase.Response;
import braravik.http.HttpClientBase.ResultCode;
import braravik.request.InitSrsRequest;
import app.braravik.task.BraravikTask;

import com.galsario.braravik.json.BraravikServerJson;

public class ServerRefreshTask extends BraravikTask
{
    private static final int STEP_ONE = 1;

    private BraravikServerJson serverJson;

    public ServerRefreshTask(Account2 context, BraravikServerJson serverInfo)
    {
        super(context);
        serverJson = serverInfo;
    }

    @Override
    protected boolean onResponse(int step, ResultCode resultCode, Response response)
    {
        switch (step)
        {
            case 0:
                // The request is tagged STEP_ONE, the only other step this switch handles.
                sendRequest(STEP_ONE, new InitSrsRequest(getContext(), serverJson));
                break;

            case STEP_ONE:
                if (resultCode == ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode())
                {
                    int result = response.getResult();
                    final String mds = response.getMessages();
                    resetCommands(response.getCommands());
                    response.getData();
                    switch (result)
                    {
                        case 20200: break;
                        default:
                            parseMessages(mds);
                    }
                }
                break;
        }
        return super.onResponse(step, resultCode, response);    }
}
