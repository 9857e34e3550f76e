/*
 * Sends a policy object as the raw body of a PUT to "policy": it is serialized with the shared
 * Gson from NumberAdapters, so its numeric fields go through those adapters, and the body is
 * declared as UTF-8 JSON.
 */
package app.net.request;

import com.galsario.braravik.json.BraravikPolicysJson;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpRequest;

public class PolicyRequest extends BaseRequest {

    public PolicyRequest(Account2 account, BraravikPolicysJson json) {
        super(account);
        setRequestCode(ACTION_POLICY);
        setActionName("policy");
        setMethod(HttpRequest.Method.PUT);
        setPathSuffix("policy");
        setAuthEnabled(true);

        String data = NumberAdapters.getGson().toJson(json);
        setRawBody(data);
        setCharset("UTF8");
        setAction("application/json;charset=utf-8");
    }
}
