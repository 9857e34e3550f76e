package app.net.request;

import android.util.Base64;

import braravik.core.Account2;
import braravik.http.HttpRequest;

import java.util.Locale;

/**
 * Builds an unauthenticated GET to user/resetpw/<email>, with the email carried as single-line
 * Base64.
 */
public class ResetPasswordRequest extends BaseRequest {
	public ResetPasswordRequest(Account2 account, String email) {
		super(account);

		setRequestCode(14);
		setActionName("reset_pw");
		setMethod(HttpRequest.Method.GET);

		// getBytes uses the platform default charset, and NO_WRAP keeps line breaks out of the
		// encoded path segment.
		String emailBase64 = Base64.encodeToString(email.getBytes(), Base64.NO_WRAP);
		setPathSuffix(String.format(Locale.US, "user/resetpw/%s", emailBase64));
		setAuthEnabled(false);


		// use the default media type of params...
		setAction("application/x-www-form-urlencoded");
	}
}
