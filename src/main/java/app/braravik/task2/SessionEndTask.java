/*
 * Builds a session record with type code 8, the given subtype and step, the context's device id,
 * and no description or timing.
 */
package app.braravik.task2;

import braravik.core.Account2;
import braravik.request.SessionRequest.SessionResult;

public class SessionEndTask extends SessionNodeTask
{
    public SessionEndTask(Account2 context, int subtype, int step,
                             boolean isSucc,
                             String sessionId,
                             String deviceTime
    ) {
        super(context,
              String.valueOf(8),
              String.valueOf(subtype),
              String.valueOf(step),
              toResultStatus(step, isSucc),
              sessionId,
              context.getDeviceId(),
              null, // description
              null, // timing
              deviceTime
        );
    }

    private static SessionResult toResultStatus(int step, boolean isSucc)
    {
        // Only step 2 carries success or failure; e.g. step 1 with isSucc true gives IN_PROGRESS,
        // and step 2 with isSucc false gives FAILURE.
        return step == 2
               ? (isSucc ? SessionResult.SUCCESS : SessionResult.FAILURE)
               : SessionResult.IN_PROGRESS;
    }
}
