package app.braravik.core.request;

import app.net.request.BaseRequest;
import braravik.core.Account2;
import braravik.http.HttpRequest;

/**
 * Sends a configuration value with its mode: PUT config, form value and mode.
 */
public class ConfigValueRequest extends BaseRequest {
    public ConfigValueRequest(Account2 account, String value, int mode) {
        super(account);
        setActionName("config");
        setMethod(HttpRequest.Method.PUT);
        setPathSuffix("config");
        addFormParam("dev_uuid", account.getDevUuid());
        addFormParam("value", value);
        addFormParam("mode", String.valueOf(mode));
        setAction("application/x-www-form-urlencoded");
    }
}
