package braravik.auth;

import android.text.TextUtils;
import android.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuthUtils {
    private static final Logger logger = LoggerFactory.getLogger("ST-Braravik");

    private AuthUtils() {
    }

    /**
     *
     * @param username May be null
     * @param password May be null
     * @return Base 64 string of username:password or null
     */
    public static String encodeCredentials(String username, String password) {
        String encode = null;
        // A null or empty username gives null. A null password becomes empty, so "bob" with no
        // password encodes "bob:".
        if (!TextUtils.isEmpty(username)) {
            final String usernameAndPassword = username + ":" + (password == null ? "" : password);
            try {
                // getBytes() uses the platform default charset. NO_WRAP keeps the Base64 output on
                // one line so it can sit in a header.
                encode = Base64.encodeToString(usernameAndPassword.getBytes(), Base64.NO_WRAP);
            } catch (Exception e) {
                logger.error("base64UserPwd exception:\n", e);
            }
        }
        // Only the username is logged. The password and the encoded value never are.
        logger.trace("username:{}", username);
        return encode;
    }

    /**
     * @param username May be null
     * @param password May be null
     * @return "Basic " + {@link AuthUtils#encodeCredentials(String, String)}
     */
    public static String basicAuthHeader(String username, String password) {
        return "Basic " + encodeCredentials(username, password);
    }
}
