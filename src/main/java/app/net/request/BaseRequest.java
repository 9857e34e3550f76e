/*
 * Base for the app's HTTP requests. The constructor derives a tag string, the base URI and the
 * default headers from an Account2, and each subclass then sets its request code, action name,
 * method, path suffix and parameters on top of that. The request code and action name stay on the
 * object so a caller can tell which request a response belongs to. setAuthEnabled reads the
 * account's current credential values each time it runs, so calling it again picks up changed
 * account values, and passing false sets all four of them to null.
 */
package app.net.request;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import braravik.core.Account2;
import braravik.http.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic HTTP request based on {@link HttpRequest}.
 * <ul><li/>API version "{@link #API_PATH}"
 * <li/>Set {@link #setAuthEnabled(boolean)} for custom header, "Accept" or "AccessToken"/"UserAgent"/"Referer"
 * <li/>Set {@link #requestCode} for response identified
 */
public class BaseRequest extends HttpRequest {
    protected final Logger log = LoggerFactory.getLogger("ST-Braravik");

    /**
     * Source of every header and URI part used here; setAuthEnabled reads its accept, token,
     * user-agent and referer getters on each call, not once.
     */
    private final Account2 client;

    /**
     * Stays ACTION_0 until a subclass calls setRequestCode with one of the constants below.
     */
    private int requestCode = ACTION_0;
    private String actionName;
    private boolean authEnabled = false;

    /**
     * The gaps in this run (0x11, 0x1D, 0x22, 0x23 and 0x28 to 0x2F) are the values of the named
     * constants further down, so each code from 0x00 to 0x30 is used exactly once, plus 0x64.
     */
    public final static int ACTION_0 = 0x0000;
    public final static int ACTION_1 = 0x0001;
    public final static int ACTION_2 = 0x0002;
    public final static int ACTION_3 = 0x0003;
    public final static int ACTION_4 = 0x0004;
    public final static int ACTION_5 = 0x0005;
    public final static int ACTION_6 = 0x0006;
    public final static int ACTION_7 = 0x0007;
    public final static int ACTION_8 = 0x0008;
    public final static int ACTION_9 = 0x0009;
    public final static int ACTION_10 = 0x000A;
    public final static int ACTION_IAP = 0x000B;
    public final static int ACTION_12 = 0x000C;
    public final static int ACTION_13 = 0x000D;
    public final static int ACTION_14 = 0x000E;
    public final static int ACTION_15 = 0x000F;
    public final static int ACTION_16 = 0x0010;

    public final static int ACTION_18 = 0x12;
    public final static int ACTION_19 = 0x13;
    public final static int ACTION_20 = 0x14;
    public final static int ACTION_21 = 0x15;
    public final static int ACTION_22 = 0x16;
    public final static int ACTION_23 = 0x17;
    public final static int ACTION_24 = 0x18;
    public final static int ACTION_25 = 0x19;
    public final static int ACTION_26 = 0x1A;
    public final static int ACTION_27 = 0x1B;
    public final static int ACTION_28 = 0x1C;

    public final static int ACTION_30 = 0x1E;

    public final static int ACTION_31 = 0x1F;
    public final static int ACTION_32 = 0x20;
    public final static int ACTION_33 = 0x21;

    public final static int ACTION_36 = 0x24;
    public final static int ACTION_37 = 0x25;
    public final static int ACTION_38 = 0x26;
    public final static int ACTION_39 = 0x27;
    public final static int ACTION_100 = 0x64;

    // Braravik API v3
    @VisibleForTesting
    public static final String API_PATH = "/api/braravik/v3/";

    public final static int ACTION_UNLINK_SRS = 0x0011;
    public final static int ACTION_POLICY = 0x001D;
    public final static int ACTION_UPDATE_TOKEN = 0x0022;
    public final static int ACTION_TOKEN_INFO = 0x0023;
    public final static int ACTION_RENAME_SRS = 0x0028;
    public final static int ACTION_NOTE_SRS = 0x0029;
    public final static int ACTION_DISCONN_SRS = 0x002A;
    public final static int ACTION_WAKEUP_SRS = 0x002B;
    public final static int ACTION_REBOOT_SRS = 0x002C;
    public final static int ACTION_DELETE_SRS = 0x002D;
    public final static int ACTION_UPLOAD_LOG = 0x002E;
    public final static int ACTION_UPLOAD_RESULT = 0x002F;
    public final static int ACTION_48 = 0x0030;

    /**
     * Every step reads from the account, so a null account throws on the first getter call.
     */
    public BaseRequest(Account2 account) {
        client = account;

        // Append app name and version, model number, OS name
        String app = account.getProductName() + "/" + account.getVersion().replaceAll("[a-zA-Z]", "0") + " ";
        String os = account.getModel() + " " + account.getDeviceType().label + " " + account.getOsName();
        // Example: product "Foo", version "2.1.3b", model "X1", DeviceType.ANDROID and OS name
        // "Lin" give "Foo/2.1.30 X1 android Lin"; trim only removes outer spaces, such as the one
        // left when the OS name is empty.
        setTag(String.format("%s%s", app, os).trim());

        // Set API version
        try {
            setUri(new URI(account.getScheme(), null, account.getHost(), account.getPort(), API_PATH, null, null));
        } catch (URISyntaxException e) {
            log.error("Exception\n", e);
        }

        // Always set "Authorization"
        setAuthorization(client.getDevUuid());

        // The origin value is the default locale's language code, for example "en".
        setHeaders(client.getHeaders());
        setOrigin(Locale.getDefault().getLanguage());

        // Enabled by default, so a subclass that never calls setAuthEnabled still sends the
        // account's credentials.
        setAuthEnabled(true);
    }

    public int getRequestCode() {
        return requestCode;
    }

    public Account2 getClient() {
        return client;
    }

    public String getActionName() {
        return actionName;
    }

    public boolean isAuthEnabled() {
        return authEnabled;
    }

    /**
     * Set custom request code.
     * @param requestCode
     */
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * @param authEnabled set "Accept" or "AccessToken", "UserAgent" and "Referer"
     */
    public void setAuthEnabled(boolean authEnabled) {
        // Accept wins when the account has a non-empty value: then only setAccept runs and any
        // earlier token, user agent and referer are left as they were; otherwise those three are
        // set and accept is not touched.
        this.authEnabled = authEnabled;
        if (authEnabled) {
            // Always use accept token if can
            if (!TextUtils.isEmpty(client.getAccept())) {
                setAccept(client.getAccept());
            } else {
                setAccessToken(client.getAccessToken());
                setUserAgent(client.getUserAgent());
                setReferer(client.getReferer());
            }
        } else {
            // Disabling nulls all four, including whichever set was not chosen when auth was
            // enabled.
            setAccessToken(null);
            setAccept(null);
            setUserAgent(null);
            setReferer(null);
        }
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s@%d", getClass().getSimpleName(), getClass().hashCode());
    }
}
