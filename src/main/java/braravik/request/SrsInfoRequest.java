/*
 * Builds the authenticated PUT srs_info request (code 6) to servers/<device uuid>, carrying the
 * given server JSON wrapped in a BraravikServerNodeJson, serialized by NumberAdapters' Gson and
 * labelled as UTF-8 JSON; InitSrsRequest posts the same body to servers instead.
 */
package braravik.request;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpRequest;
import app.net.request.BaseRequest;

import com.galsario.braravik.json.BraravikServerJson;
import com.galsario.braravik.json.BraravikServerNodeJson;

public class SrsInfoRequest extends BaseRequest {
    public SrsInfoRequest(Account2 account, BraravikServerJson json) {
        super(account);
        setRequestCode(6);
        setActionName("srs_info");
        setMethod(HttpRequest.Method.PUT);
        setPathSuffix("servers/" + account.getDevUuid());
        setAuthEnabled(true);
        BraravikServerNodeJson server = new BraravikServerNodeJson();
        server.setServer(json);
        String str = NumberAdapters.getGson().toJson(server);

        setRawBody(str);
        setCharset("UTF8");
        setAction("application/json;charset=utf-8");
    }
}
