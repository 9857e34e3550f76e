/*
 * Builds the unauthenticated PUT to user/verify that signs in with email, OS type, device UUID and
 * name, an auto-login flag and the password.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;
import app.crypto.AesCipher;
import app.crypto.CipherConfig;

public class SigninRequest extends BaseRequest {
	public SigninRequest(Account2 account, boolean autoLogin) {
		super(account);
		setRequestCode(2);
		setActionName("signin");

		setMethod(HttpRequest.Method.PUT);
		setPathSuffix("user/verify");
		setAuthEnabled(false);

		// add parameters...
		int os 			= account.getDeviceInfo().osType;

		addFormParam("email", account.getEmail());
		addFormParam("os", Integer.toString(os));
		addFormParam("dev_uuid", account.getDeviceUuid());
		addFormParam("dev_name", account.getDeviceName());

		// true is sent as 1 and false as 0.
		addFormParam("auto_login", (autoLogin) ? "1" : "0");

		CipherConfig cipherConfig = account.getCipherConfig();
		// With a config that exists and is enabled, its auth method and index are sent and the
		// password is AES-encrypted with the config's key. A null or disabled config sends the
		// password as stored in the account.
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
