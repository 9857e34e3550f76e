/*
 * Sends a single SrsOffRequest and only checks the outcome. On a successful HTTP 200 reply it
 * hands the commands to resetCommands, and for any result other than 20200 it passes the messages
 * to parseMessages. Nothing from the reply is stored, and the task has no result getters.
 */
package app.braravik.task2;

import braravik.core.Account2;
import braravik.http.HttpClientBase.Response;
import braravik.http.HttpClientBase.ResultCode;
import braravik.request.SrsOffRequest;
import app.braravik.task.BraravikTask;

public class NotifyTask extends BraravikTask
{
    public NotifyTask(Account2 context)
    {
        super(context);
    }

    @Override
    protected boolean onResponse(int step, ResultCode resultCode, Response response)
    {
        switch (step)
        {
            case 0:
                sendRequest(step+1, new SrsOffRequest(getContext()));
                break;

            case 1:
                if (resultCode == ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode())
                {
                    int code = response.getResult();
                    final String mds = response.getMessages();
                    resetCommands(response.getCommands());
                    response.getData();
                    // 20200 is the only result that skips parseMessages; no code here gets the
                    // two-second wait used by other tasks.
                    switch (code)
                    {
                        case 20200:
                            break;
                        default:
                            parseMessages(mds);
                    }
                }
                break;
        }
        return super.onResponse(step, resultCode, response);    }
}
