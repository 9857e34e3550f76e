package com.galsario.streamer.utils;

import android.content.SharedPreferences;

/**
 * A strongly-typed analog to {@code SharedPreferences}.
 * This class provides methods to retrieve enums stored by their names.
 */
public class PreferenceEnums {

    /** Retrieves the enum associated with the given key, or null if the key is not found. */
    public static <E extends Enum<E>> E getEnum(SharedPreferences sp, String key, Class<E> cls) {
        return getEnumOrDefault(sp, key, cls, null);
    }

    /**
     * Retrieves the enum associated with the given key.
     * Returns {@code defaultValue} when the key is not found.
     */
    public static <E extends Enum<E>> E getEnumOrDefault(SharedPreferences sp, String key, Class<E> cls, E defaultValue)
            throws IllegalArgumentException, NullPointerException {
        String enumName = sp.getString(key, null);

        return enumName == null ? defaultValue : Enum.valueOf(cls, enumName);
    }
}
