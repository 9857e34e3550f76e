package com.galsario.streamer.utils;

/**
 * Reads a system property through the hidden android.os.SystemProperties; "" when it is unset or
 * can't be read.
 */
public final class SystemProperties {
    private SystemProperties() {
    }

    public static String get(String key) {
        try {
            return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }
}
