/*
 * Builds the authenticated POST init_srs request (code 16) to servers; the body is the given
 * server JSON wrapped in a BraravikServerNodeJson, serialized by NumberAdapters' Gson and sent as
 * UTF-8 JSON, the same body SrsInfoRequest sends by PUT.
 */
package braravik.request;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpRequest;
import app.net.request.BaseRequest;

import com.galsario.braravik.json.BraravikServerJson;
import com.galsario.braravik.json.BraravikServerNodeJson;

public class InitSrsRequest extends BaseRequest {
    public InitSrsRequest(Account2 account, BraravikServerJson json) {
        super(account);
        setRequestCode(16);
        setActionName("init_srs");
        setMethod(HttpRequest.Method.POST);
        setPathSuffix("servers");
        setAuthEnabled(true);
        BraravikServerNodeJson server = new BraravikServerNodeJson();
        server.setServer(json);
        String str = NumberAdapters.getGson().toJson(server);
        setRawBody(str);
        setCharset("UTF8");
        setAction("application/json;charset=utf-8");
    }
}
