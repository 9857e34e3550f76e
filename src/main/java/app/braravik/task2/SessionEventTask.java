/*
 * Builds a session record of type 1 for one event, with the step fixed at 2 so the result is
 * always SUCCESS or FAILURE.
 */
package app.braravik.task2;

import braravik.core.Account2;
import braravik.request.SessionRequest.SessionResult;

public class SessionEventTask extends SessionNodeTask
{
    public final static int EVENT_CODE_11 = 11;
    public final static int EVENT_CODE_16 = 16;
    public final static int EVENT_CODE_18 = 18;
    public final static int EVENT_CODE_19 = 19;
    public final static int EVENT_CODE_21 = 21;
    public final static int EVENT_CODE_26 = 26;
    public final static int EVENT_CODE_28 = 28;
    public final static int EVENT_CODE_29 = 29;

    public SessionEventTask(Account2 context, int event_code,
                          boolean isSucc,
                          String description_code,
                          String description,
                          long timing_start,
                          long timing_end,
                          String deviceTime
    )
    {
        // The description code fills the session id slot, and the timing is the two values joined
        // by a comma; e.g. 1000 and 1500 give "1000,1500".
        super(context,
              String.valueOf(1),
              String.valueOf(event_code),
              String.valueOf(2),
              isSucc ? SessionResult.SUCCESS : SessionResult.FAILURE,
              description_code,
              context.getDeviceId(),
              truncateTo255(description),
              String.valueOf(timing_start) +","+ String.valueOf(timing_end),
              deviceTime
        );
    }

    public static String truncateTo255(String input) {
        // Keeps the first 255 UTF-16 chars, so a 300-char input loses its last 45; a null input
        // throws NullPointerException.
        return input.length() > 255 ? input.substring(0, 255) : input;
    }
}
