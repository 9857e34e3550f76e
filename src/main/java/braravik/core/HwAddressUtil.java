/*
 * Derives a 12-character string from the device's ANDROID_ID setting. Longer ids are cut to their
 * first 12 characters, and shorter ones overwrite the start of "000000000000". A null id or a
 * failed settings lookup yields the all-zero default, so the result always has 12 characters.
 */
package braravik.core;

import android.content.Context;
import android.provider.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HwAddressUtil {

    private static final Logger log = LoggerFactory.getLogger("ST-Braravik");

    public static final String DEFAULT_HW_ADDRESS = "000000000000";

    public static String getHwAddress(Context context) {
        String androidId;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch(Exception e) {
            log.error("Get Settings.Secure string failed\n", e);
            androidId = null;
        }
        return toHwAddress(androidId);
    }

    public static String toHwAddress(String androidId) {
        String result = DEFAULT_HW_ADDRESS;
        try {
            // A null id throws here, and the catch keeps the default as the result.
            if(androidId.length() > 12) {
                result = androidId.substring(0, 12);
            } else {
                StringBuffer hwAddress = new StringBuffer(DEFAULT_HW_ADDRESS);
                // Example: "abc123" gives "abc123000000", since only the first six characters of
                // the default are replaced.
                hwAddress.replace(0, androidId.length(), androidId);
                result = hwAddress.toString();
            }
        } catch (Exception e) {
            log.error("Generate HW address failed, androidId:{}", androidId);
            log.error("Exception\n", e);
        }
        return result;
    }
}
