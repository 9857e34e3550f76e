/*
 * Builds a POST to "purchase" that reports one purchase as form fields; the caller's values are
 * sent as given except store and device, which are packed with the OS SDK level into a single info
 * field.
 */
package app.net.request;

import android.os.Build;
import android.text.TextUtils;

import braravik.core.Account2;
import braravik.http.HttpRequest;

public class IapRequest extends BaseRequest {

    public IapRequest(Account2 account, String sku, String price, String currency, String timestamp, String transaction, String receipt, String oem, String store, String device) {
        super(account);
        setRequestCode(ACTION_IAP);
        setActionName("iap");
        setMethod(HttpRequest.Method.POST);
        setPathSuffix("purchase");
        setAuthEnabled(true);

        addFormParam("sku", sku);
        addFormParam("price", price);
        addFormParam("currency", currency);
        addFormParam("timestamp", timestamp);
        addFormParam("transaction", transaction);
        addFormParam("receipt", receipt);

        // iap information
        String _store = "store=" + store;
        String _device = "device=" + device;
        String _osver = "osver=" + Build.VERSION.SDK_INT;
        // Example: store "s1" and device "d1" on SDK level 33 give info
        // "store=s1,device=d1,os=2,osver=33"; commas inside store or device are not escaped.
        addFormParam("info", _store + "," + _device + ",os=2," + _osver);

        // oem is sent only when non-null and non-empty; every other field is passed to
        // addFormParam without a check.
        if (!TextUtils.isEmpty(oem)) {
            addFormParam("oem", oem);
        }
        setAction("application/x-www-form-urlencoded");
    }
}
