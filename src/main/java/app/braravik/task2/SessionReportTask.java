/*
 * Builds session records with a caller-chosen type code, from either a flag or a number, plus the
 * subtype, step and result status; description and timing are left null.
 */
package app.braravik.task2;

import braravik.core.Account2;
import braravik.request.SessionRequest.SessionResult;

public class SessionReportTask extends SessionNodeTask
{
    public SessionReportTask(Account2 context, boolean type, int subtype, int step,
                             boolean isSucc,
                             String sessionId,
                             String deviceTime
    ) {
        // true gives type "3" and false gives "4"; e.g. (true, 5, 2, false) sends "3", "5", "2"
        // and FAILURE.
        super(context,
              String.valueOf(type ? 3 : 4),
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
        return step == 2
                   ? (isSucc ? SessionResult.SUCCESS : SessionResult.FAILURE)
                   : SessionResult.IN_PROGRESS;
    }

    /**
     * A boolean argument selects the other constructor, so only int types reach this one; the
     * number is sent as its decimal string, e.g. 7 becomes "7".
     */
    public SessionReportTask(Account2 context, int type, int subtype, int step,
                             boolean isSucc,
                             String sessionId,
                             String deviceTime
    ) {
        super(context,
              String.valueOf(type),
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
}
