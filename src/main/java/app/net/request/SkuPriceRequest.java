package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;

/**
 * Builds an authenticated GET to sku/price that passes the store and the SKU list as query
 * parameters, unchanged from the caller.
 */
public class SkuPriceRequest extends BaseRequest {
	public SkuPriceRequest(Account2 account, String store, String skus) {
		super(account);

		setRequestCode(20);
		setActionName("price");
		setMethod(HttpRequest.Method.GET);
		setPathSuffix("sku/price");

		// add query parameters...
		addQueryParam("store", store);
		addQueryParam("skus", skus);

		setAuthEnabled(true);

		// use the default media type of params...
		setAction("application/x-www-form-urlencoded");
	}
}
