/*
 * Sends one session record and keeps the session part of the reply. The constructor stores every
 * field and computes the elapsed seconds at once. Step 0 passes all of them, in constructor order,
 * to a SessionRequest tagged as step 1. When the step 1 reply has result 20200, it is parsed and
 * its session object is kept. SessionEndTask, SessionEventTask and SessionReportTask build these
 * values from their own arguments before calling this constructor.
 */
package app.braravik.task2;

import android.os.SystemClock;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase.Response;
import braravik.http.HttpClientBase.ResultCode;
import braravik.request.SessionRequest;
import braravik.request.SessionRequest.SessionResult;
import app.braravik.task.BraravikTask;

import com.galsario.braravik.json.BraravikSessionNodeJson;

public class SessionNodeTask extends BraravikTask
{
    /**
     * Null until a 20200 reply parses into a non-null object; it then holds whatever getSession
     * returned, which may itself be null.
     */
    private BraravikSessionNodeJson.BraravikSessionJson sessionJson;
    private String            typeCode;
    private String            subtypeCode;
    private String            stepCode;
    private SessionResult     resultStatus;
    private String            sessionId;
    private String            deviceId;
    private String            description;
    private String            timing;
    /**
     * Holds the device_time argument, sent just before elapsedSeconds in the request.
     */
    private String            detail;
    private Long              elapsedSeconds;

    public BraravikSessionNodeJson.BraravikSessionJson getSessionJson()
    {
        return sessionJson;
    }

    public SessionNodeTask(Account2 context,  String type_code,  String subtype_code,  String step_code,
                           SessionResult result,  String session_id,  String device_id,
                           String description_code,  String timing_stats,  String device_time)
    {
        super(context);
        typeCode     = type_code;
        subtypeCode  = subtype_code;
        stepCode     = step_code;
        resultStatus = result;
        sessionId    = session_id;
        deviceId     = device_id;
        // Parameter and field names differ here: description_code goes into description, and
        // device_time goes into detail.
        description  = description_code;
        timing       = timing_stats;
        detail       = device_time;
        // Measured when the task is built, not when the request is sent; e.g. 61999 ms after the
        // start time gives 61.
        elapsedSeconds = (SystemClock.uptimeMillis() - context.getStartTime())/1000;
    }

    @Override
    protected boolean onResponse(int step, ResultCode resultCode, Response response)
    {
        switch (step)
        {
            case 0:
                sendRequest(step+1, new SessionRequest(getContext(),
                                                       typeCode,
                                                       subtypeCode,
                                                       stepCode,
                                                       resultStatus,
                                                       sessionId,
                                                       deviceId,
                                                       description,
                                                       timing,
                                                       detail,
                                                       elapsedSeconds
                ));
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
                            BraravikSessionNodeJson sessionNodeJson = NumberAdapters.getGson().fromJson(data, BraravikSessionNodeJson.class) ;
                            // Gson returns null for empty input, so this check keeps a blank data
                            // field from throwing.
                            if (sessionNodeJson != null)
                            {
                                sessionJson = sessionNodeJson.getSession() ;
                            }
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
