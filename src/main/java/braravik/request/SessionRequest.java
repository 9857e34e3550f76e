/*
 * Builds the authenticated POST session report (code 32) to session as form fields. Category,
 * option, progress, result, both device uuids and uptime are always sent; item, amount and
 * session_id only when non-null, with the id argument sent under the name amount.
 */
package braravik.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;
import app.net.request.BaseRequest;

public class SessionRequest extends BaseRequest {
    /**
     * Sent as its ordinal, so IN_PROGRESS, SUCCESS and FAILURE become "0", "1" and "2"; reordering
     * or inserting constants changes the values sent.
     */
    public enum SessionResult {
        IN_PROGRESS,
        SUCCESS,
        FAILURE
    };

    /**
     * Integer codes, while the constructor takes category as a String, so callers pass these
     * values as text.
     */
    public static class SessionCategory {
        public static final int VALUE_1 = 1;
        public static final int VALUE_5 = 5;
        public static final int VALUE_6 = 6;
        public static final int VALUE_7 = 7;
        public static final int VALUE_8 = 8;
        public static final int VALUE_9 = 9;
    }

    /**
     * Integer codes for the option argument, which the constructor also takes as a String.
     */
    public static class SessionOption {
        public static final int VALUE_11 = 11;
        public static final int VALUE_16 = 16;
        public static final int VALUE_18 = 18;
        public static final int VALUE_19 = 19;
        public static final int VALUE_21 = 21;
        public static final int VALUE_26 = 26;
        public static final int VALUE_28 = 28;
        public static final int VALUE_29 = 29;
    }

    /**
     * Integer codes for the progress argument, likewise taken as a String.
     */
    public static class SessionProgress {
        public static final int VALUE_1 = 1;
        public static final int VALUE_2 = 2;
        public static final int VALUE_3 = 3;
    }

    public SessionRequest(Account2 account, String category, String option, String progress, SessionResult result,
                          String srcDevUuid, String srsDevUuid, String item, String id,
                          String sessionId, Long uptime) {
        super(account);
        setRequestCode(32);
        setActionName("session");
        setMethod(HttpRequest.Method.POST);
        setPathSuffix("session");
        setAuthEnabled(true);
        addFormParam("category", category);
        addFormParam("option", option);
        addFormParam("progress", progress);
        addFormParam("result", String.valueOf(result.ordinal()));
        addFormParam("src_dev_uuid", srcDevUuid);
        addFormParam("srs_dev_uuid", srsDevUuid);
        if (item != null) addFormParam("item", item);
        if(id != null) addFormParam("amount", id);
        if(sessionId != null) addFormParam("session_id", sessionId);
        // A null uptime throws NullPointerException here, after the earlier form fields were
        // already added.
        addFormParam("uptime", uptime.toString());
        setAction("application/x-www-form-urlencoded");
    }
}
