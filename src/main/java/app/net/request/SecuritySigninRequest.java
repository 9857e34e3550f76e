/*
 * Builds the unauthenticated PUT to user/verify that signs a user in with the account's email,
 * device details and password, optionally with a second-factor method and code. The short
 * constructor passes no security values, so the security fields are left out. When the cipher
 * config is present and enabled, the password is AES-encrypted with its key; otherwise it is sent
 * as stored.
 */
package app.net.request;

import android.text.TextUtils;

import braravik.core.Account2;
import braravik.http.HttpRequest;
import app.crypto.AesCipher;
import app.crypto.CipherConfig;

public class SecuritySigninRequest extends BaseRequest {
	/**
	 * default constructor: Signin
	 *
	 * @param account - account
	 * @param autoLogin - default login flag
	 */
	public SecuritySigninRequest(Account2 account, boolean autoLogin) {
		this(account, autoLogin, null, null, false);
	}

	public SecuritySigninRequest(Account2 account, boolean autoLogin, String securityMethod, String securityCode, boolean securityTrust) {
		super(account);
		setRequestCode(2);
		setActionName("signin");

		setMethod(HttpRequest.Method.PUT);
		setPathSuffix("user/verify");
		setAuthEnabled(false);


		int os 			= account.getDeviceInfo().osType;

		addFormParam("email", account.getEmail());
		addFormParam("os", Integer.toString(os));
		addFormParam("dev_uuid", account.getDeviceUuid());
		addFormParam("dev_name", account.getDeviceName());

		addFormParam("auto_login", (autoLogin) ? "1" : "0");

		// capability is always sent as 1 here, whereas SigninRequest sends none.
		addFormParam("capability", "1");

        // Both method and code must be non-empty; if either is missing, none of the three security
        // fields is sent, including the trust flag.
        if(!TextUtils.isEmpty(securityMethod) && !TextUtils.isEmpty(securityCode)) {
            addFormParam("security_method", securityMethod);
            addFormParam("security_code", securityCode);
            addFormParam("security_trust", (securityTrust) ? "1" : "0");
        }

		CipherConfig cipherConfig = account.getCipherConfig();
		if (cipherConfig != null && cipherConfig.isEnabled()) {
			addFormParam("auth_m", cipherConfig.getAuthMethod());
			addFormParam("auth_i", String.valueOf(cipherConfig.getAuthIndex()));

			AesCipher aesCipher = new AesCipher(cipherConfig.getKey(), 256);
			String password = aesCipher.encrypt(account.getPassword());
			addFormParam("password", password);
		} else { // disable encryption
			String password = account.getPassword();
			addFormParam("password", password);
		}


		// use the default media type of params...
		setAction("application/x-www-form-urlencoded");
	}
}
