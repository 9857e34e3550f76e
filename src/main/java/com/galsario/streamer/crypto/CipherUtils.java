package com.galsario.streamer.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Turns secrets into Base64 text for storage and back, with the given cipher.
 */
public final class CipherUtils {
    private CipherUtils() {
    }

    public static String encryptString(Cipher cipher, String text) throws GeneralSecurityException {
        return encryptBytes(cipher, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Null stays null. */
    public static String decryptString(Cipher cipher, String stored) throws GeneralSecurityException {
        byte[] clear = decryptBytes(cipher, stored);
        return clear == null ? null : new String(clear, StandardCharsets.UTF_8);
    }

    public static String encryptBytes(Cipher cipher, byte[] data) throws GeneralSecurityException {
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }

    /** Null stays null. */
    public static byte[] decryptBytes(Cipher cipher, String stored) throws GeneralSecurityException {
        return stored == null ? null : cipher.doFinal(Base64.decode(stored, Base64.NO_WRAP));
    }
}
