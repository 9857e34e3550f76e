/*
 * Builds the authenticated POST get_relay request (code 8) to relay with the device uuid as a form
 * field. relayfe carries nsUrl as unwrapped Base64 of its bytes in the platform default charset,
 * and both it and category are added only when non-empty.
 */
package braravik.request;

import android.text.TextUtils;
import android.util.Base64;

import braravik.core.Account2;
import braravik.http.HttpRequest;
import app.net.request.BaseRequest;

public class RelayRequest extends BaseRequest {
    public RelayRequest(Account2 account, String nsUrl, String category) {
        super(account);
        setRequestCode(8);
        setActionName("get_relay");
        setMethod(HttpRequest.Method.POST);
        setAuthEnabled(true);
        setPathSuffix("relay");
        addFormParam("dev_uuid", account.getDevUuid());
        if (!TextUtils.isEmpty(nsUrl)) {
            String s = Base64.encodeToString(nsUrl.getBytes(), Base64.NO_WRAP);
            addFormParam("relayfe", s);
        }
        if (!TextUtils.isEmpty(category)) {
            addFormParam("category", category);
        }
        setAction("application/x-www-form-urlencoded");
    }
}
