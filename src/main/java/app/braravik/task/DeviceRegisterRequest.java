/*
 * Registers a device by sending its identity, platform, app version, locale, region, model and
 * token strings in one IapRequest. Step 0 sends it under step 1. Step 1 reads the reply only on
 * transport success with HTTP 200, and all paths end in the base class's onResponse.
 */
package app.braravik.task;

import braravik.core.Account2;
import braravik.http.HttpClientBase;
import app.net.request.IapRequest;

/**
 * Sends the device information to the server.
 * On the listed error codes it waits briefly before the server messages are parsed.
 */
public class DeviceRegisterRequest extends BraravikTask {
    private String deviceId = null, deviceName = null, osName = null, osVersion = null, appVersion = null;
    private String locale = null, region = null, model = null, token = null;

    /**
     * Stores each argument as given, null included. Nothing is sent until onResponse runs with
     * step 0.
     */
    public DeviceRegisterRequest(Account2 account, String inDeviceId, String inDeviceName, String inOsName, String inOsVersion, String inAppVersion, String inLocale, String inRegion, String inModel, String inToken) {
        super(account);
        deviceId = inDeviceId;
        deviceName = inDeviceName;
        osName = inOsName;
        osVersion = inOsVersion;
        appVersion = inAppVersion;
        locale = inLocale;
        region = inRegion;
        model = inModel;
        token = inToken;
    }

    @Override
    protected boolean onResponse(int step, HttpClientBase.ResultCode result, HttpClientBase.Response response) {
        switch (step) {
            case 0:
                sendRequest(1, new IapRequest(getContext(), deviceId, deviceName, osName, osVersion, appVersion, locale, region, model, token));
                break;

            case 1: {
                if (result == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int apiErrCode = response.getResult();
                    String message = response.getMessages();
                    resetCommands(response.getCommands());
                    String data = response.getData();

                    // 20200 returns without parsing server messages. The nine listed codes, which
                    // include 50503 and 40402 beside the 404xx and 414xx ones, wait two seconds
                    // before parseMessages. Unlisted codes are parsed at once.
                    switch (apiErrCode) {
                        case 20200:
                            return super.onResponse(step, result, response);

                        case 40409:
                        case 50503:
                        case 40402:
                        case 40416:
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            break;
                    }

                    parseMessages(message);
                }
                break;
            }
        }
        return super.onResponse(step, result, response);

    }
}
