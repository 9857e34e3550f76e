/*
 * Gathers device identity data: a name built from build fields and the serial, a serial chosen
 * from several sources, the Android ID and an MD5-based device hash. Static fields set through the
 * setters shape later results. An override serial beats an external one, which beats the platform
 * serial, and idType plus extraSeed decide what getDeviceHash digests. These values are shared
 * process-wide, so the setters must run before the getters whose output should reflect them.
 */
package com.galsario.streamer.utils;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.RequiresPermission;

import java.security.MessageDigest;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used for holding and retrieving information about the device
 * and the OS, such as id, model, name, etc.
 *
 */
public class DeviceInfo {
    static private final Logger log = (Logger) LoggerFactory.getLogger("ST-Streamer");

    public static enum DeviceIdType {
        ANDROID_ID,
        SERIAL_NO  //The Build.getSerial()
    }

    private static DeviceIdType idType = DeviceIdType.ANDROID_ID;
    private static String overrideSerial = null;
    private static String externalSerial = null;
    private static String extraSeed;
    /**
     * Records which source getSerial last used, 1 to 4, so its debug line is logged only when the
     * source changes.
     */
    private static int serialSource = -1;

    /**
     * Packs up to four dot-separated parts into 16-bit fields, first part highest. Example:
     * "1.2.3" gives 0x0001000200030000. A non-numeric part counts as 0, and a null version is
     * caught and gives 0.
     */
    public static long parseVersionCode(String version) {
        long _ver = 0;

        try {
            String[] vs = version.split("\\.");
            for (int i = 0; i < vs.length; i++) {
                long n = 0;
                try {
                    // prevent NumberFormatException
                    n = Long.parseLong(vs[i]);
                } catch (NumberFormatException ignore) {
                }
                _ver += (n & 0xFFFF) << (8 * 2 * ((4 - 1) - i));
            }
        } catch (NullPointerException e) {
            log.warn("Failed to parse version " + version, e);
        }
        log.trace("version:{} result:{}(0x{})", version, _ver, Long.toHexString(_ver));
        return _ver;
    }

    /**
     * @return Android-manufacturer-model-serial
     */
    public static String getDeviceName() {
        String name = String.format(Locale.US, "Android-%s-%s", Build.MANUFACTURER, Build.MODEL);
        String sn = getSerial();
        // Spaces are removed before the serial is appended, and only the serial's last six
        // characters, upper-cased, are added. Example: manufacturer "Foo Bar", model "X 1" and
        // serial "ab123456" give "Android-FooBar-X1-123456". An empty or "unknown" serial adds
        // nothing.
        name = name.replace(" ", "").trim();
        if (TextUtils.isEmpty(sn) == false && "unknown".equalsIgnoreCase(sn) == false) {
            int pos = Math.max(sn.length() - 6, 0);
            name += "-" + sn.substring(pos).toUpperCase();
        }
        return name;
    }

    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Expects an ID of at least 12 characters; a shorter or null one throws.
     */
    public static String getShortAndroidId(Context context) {
        String androidId = getAndroidId(context);
        return androidId.substring(0, 12);
    }

    /**
     * Source order is override serial, then external serial, then Build.getSerial() on Android O
     * and later, else Build.SERIAL. Without the permission on O and later, the SecurityException
     * is swallowed and Build.UNKNOWN is returned.
     */
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    public static String getSerial() {
        if (overrideSerial != null) {
            if (serialSource != 1) {
                serialSource = 1;
                log.debug("Use OverrideSerial:<{}>", overrideSerial);
            }
            return overrideSerial;
        }
        if (externalSerial != null) {
            if (serialSource != 2) {
                serialSource = 2;
                log.debug("Use PrivilegeSerial:<{}>", externalSerial);
            }
            return externalSerial;
        }
        String serial;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            serial = Build.UNKNOWN;
            try {
                serial = Build.getSerial();
            } catch (SecurityException ignore) {
                //acquire fail due to android restriction
            }
            if (serialSource != 3) {
                serialSource = 3;
                log.debug("Use Build.getSerial():<{}>", serial);
            }
        } else {
            serial = Build.SERIAL;
            if (serialSource != 4) {
                serialSource = 4;
                log.debug("Build.SERIAL:{}", serial);
            }
        }
        return serial;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Digests either the Android ID or the serial, per idType, then extraSeed when non-empty, and
     * returns 32 lower-case hex digits. Any failure, such as a null ID, prints the stack trace and
     * returns null.
     */
    public static String getDeviceHash(Context ctx) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            switch (idType) {
                case ANDROID_ID:
                    digest.update(getAndroidId(ctx).getBytes());
                    break;
                case SERIAL_NO:
                    digest.update(getSerial().getBytes());
                    break;
            }

            if (!TextUtils.isEmpty(extraSeed)) {
                digest.update(extraSeed.getBytes());
            }

            byte[] messageDigest = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", messageDigest[i]));
            return hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static DeviceIdType getIdType() {
        return idType;
    }

    /**
     * Reads a serial from an OEM content provider and returns null when the query yields no cursor
     * or no rows. With several rows or columns, the last value read wins.
     */
    public static String getOemSerial(Context context) {
        String serial = null;
        Uri CONTENT_URI = Uri.parse("content://oem_info/oem.zebra.secure/build_serial");
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, null, null, null);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
            }
            log.warn("This app does not have access to call OEM service. Please assign access to {} through MX. "
                    , CONTENT_URI);
            return null;
        }

        String cName = null;
        while (cursor.moveToNext()) {
            if (cursor.getColumnCount() == 0) {
                log.warn("{} does not exist on this device", CONTENT_URI);
                continue;
            }
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                try {
                    cName = cursor.getColumnName(i);
                    serial = cursor.getString(cursor.getColumnIndex(cName));
                    log.debug("{}:{} ", cName, serial);
                } catch (Exception e) {
                    log.warn("Exception reading data for column " + cursor.getColumnName(i));
                }
            }
        }
        cursor.close();
        return serial;
    }

    public static void setExternalSerial(String externalSerial) {
        log.debug("External serial:{}", externalSerial);
        DeviceInfo.externalSerial = externalSerial;
    }

    /**
     * Takes precedence over the external serial in getSerial; passing null restores the normal
     * lookup.
     */
    public static void setOverrideSerial(String override) {
        DeviceInfo.overrideSerial = override;
    }

    public static void setExtraSeed(String extraSeed) {
        DeviceInfo.extraSeed = extraSeed;
    }

    public static void setIdType(DeviceIdType type) {
        DeviceInfo.idType = type;
    }
}
