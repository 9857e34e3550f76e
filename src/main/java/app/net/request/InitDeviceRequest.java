/*
 * Builds an unauthenticated form POST to device that sends the device's UUID, name, platform and
 * MAC address, all read from the account.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class InitDeviceRequest extends BaseRequest {
    public InitDeviceRequest(Account2 account) {
        super(account);

        setActionName("init_dev");
        setMethod(HttpRequest.Method.POST);
        setPathSuffix("device");
        setAuthEnabled(false);

        addFormParam("dev_uuid", account.getDeviceUuid());
        addFormParam("name", account.getDeviceName());
        // The platform value is android/ followed by the account's platform version, so version 13
        // gives android/13.
        addFormParam("platform", String.format("android/%s", account.getPlatformVersion()));
        addFormParam("macaddr", account.macAddress);


        // use the default media type of params...
        setAction("application/x-www-form-urlencoded");
    }
}
