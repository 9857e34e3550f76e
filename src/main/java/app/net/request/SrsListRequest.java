/*
 * Builds the authenticated GET to servers that lists servers for this device, with share and
 * simple mode flags as query parameters. The with methods add more query parameters after
 * construction and return the same instance, so calls can be chained.
 */
package app.net.request;

import android.text.TextUtils;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class SrsListRequest extends BaseRequest {
	public SrsListRequest(Account2 account, boolean shareMode, boolean simpleMode) {
		super(account);

		setRequestCode(7);
		setActionName("srs_list");
		setMethod(HttpRequest.Method.GET);
		setPathSuffix("servers");
		setAuthEnabled(true);

		addQueryParam("dev_uuid", account.getDeviceUuid());
		addQueryParam("share_mode", shareMode ? "1" : "0");
		addQueryParam("simple_mode", simpleMode ? "1" : "0");

		// use the default media type of params...
		setAction("application/x-www-form-urlencoded");
	}

    public SrsListRequest(Account2 account, boolean shareMode, Integer simpleMode, String groupId) {
        super(account);

        setRequestCode(7);
        setActionName("srs_list");
        setMethod(HttpRequest.Method.GET);
        setPathSuffix("servers");
        setAuthEnabled(true);

        addQueryParam("dev_uuid", account.getDeviceUuid());
        addQueryParam("share_mode", shareMode ? "1" : "0");
        // simpleMode is an Integer here, so String.valueOf sends 2 as 2 and sends null as the text
        // null.
        addQueryParam("simple_mode", String.valueOf(simpleMode));
        // The group is added only when non-empty, whereas withGroup adds whatever it is given.
        if (!TextUtils.isEmpty(groupId)) {
            addQueryParam("group", groupId);
        }

        // use the default media type of params...
        setAction("application/x-www-form-urlencoded");
    }

    public SrsListRequest withCategory(Integer hostTypeFilter) {
        // String.valueOf turns a null filter into the text null.
        addQueryParam("category", String.valueOf(hostTypeFilter));

        return this;
    }

    public SrsListRequest withGroup(String groupId) {
        addQueryParam("group", groupId);

        return this;
    }

	public SrsListRequest withListTimestamp(String timestamp) {
		addQueryParam("list_timestamp", timestamp);

		return this;
	}
}
