/*
 * Builds the unauthenticated form POST to user that creates an account from the given email,
 * password and confirmation. The three values are kept in fields and read back while the
 * parameters are built; the account supplies only the cipher config.
 */
package app.net.request;

import braravik.core.Account2;
import braravik.http.HttpRequest;
import app.crypto.AesCipher;
import app.crypto.CipherConfig;

public class SignupRequest extends BaseRequest {
	private String email 					= null;
	private String password 				= null;
	private String passwordConfirmation 	= null;

	public SignupRequest(Account2 account, String email, String password, String passwordConfirmation) {
		super(account);

		this.email 					= email;
		this.password 				= password;
		this.passwordConfirmation 	= passwordConfirmation;

		setRequestCode(1);
		setActionName("signup");

		setPathSuffix("user");

		setMethod(HttpRequest.Method.POST);
		setAuthEnabled(false);


		// add parameters...
		addFormParam("email", this.email);

		// A null config is handled the same way as a disabled one.
		CipherConfig cipherConfig = account.getCipherConfig();
		if (cipherConfig != null && cipherConfig.isEnabled()) {
			addFormParam("auth_m", cipherConfig.getAuthMethod());
			addFormParam("auth_i", String.valueOf(cipherConfig.getAuthIndex()));

			AesCipher aesCipher = new AesCipher(cipherConfig.getKey(), 256);
			// Both values go through the same cipher instance and key; with encryption off, both
			// are sent exactly as given.
			String encryptPassword = aesCipher.encrypt(this.password);
			String encryptPasswordConfirmation = aesCipher.encrypt(this.passwordConfirmation);

			addFormParam("password", encryptPassword);
			addFormParam("password_confirmation", encryptPasswordConfirmation);
		} else { // disable encryption
			addFormParam("password", this.password);
			addFormParam("password_confirmation", this.passwordConfirmation);
		}


		// use the default media type of params...
		setAction("application/x-www-form-urlencoded");
	}
}
