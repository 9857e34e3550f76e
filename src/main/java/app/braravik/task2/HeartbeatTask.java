/*
 * Sends one heartbeat request carrying how long the account context has been running, in whole
 * seconds, and keeps the parsed heartbeat data from a 20200 result. The elapsed time is fixed at
 * construction, so a task built early and run later reports the earlier value.
 */
package app.braravik.task2;

import android.os.SystemClock;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase.Response;
import braravik.http.HttpClientBase.ResultCode;
import braravik.request.HeartbeatRequest;
import app.braravik.task.BraravikTask;

import com.galsario.braravik.json.BraravikHeartbeatJson;

public class HeartbeatTask extends BraravikTask
{
    private BraravikHeartbeatJson heartbeatJson;
    private Long             elapsedSeconds;

    public BraravikHeartbeatJson getHeartbeatJson()
    {
        return heartbeatJson;
    }

    public HeartbeatTask(Account2 context)
    {
        super(context);

        // Integer division truncates: an uptime of 130500 ms with a start time of 5000 gives
        // 125500 / 1000 = 125 seconds.
        elapsedSeconds = (SystemClock.uptimeMillis() - context.getStartTime())/1000;
    }

    @Override
    protected boolean onResponse(int step, ResultCode resultCode, Response response)
    {
        switch (step)
        {
            case 0:
                sendRequest(step+1, new HeartbeatRequest(getContext(), elapsedSeconds));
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
                            // heartbeatJson stays null after any other result or a failed
                            // transport.
                            heartbeatJson = NumberAdapters.getGson().fromJson(data, BraravikHeartbeatJson.class) ;
                            break;
                        default:
                            parseMessages(mds);
                    }
                }
                break;
        }
        return super.onResponse(step, resultCode, response);
    }
}
