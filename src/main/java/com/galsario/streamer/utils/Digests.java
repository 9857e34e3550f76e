package com.galsario.streamer.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Digests {
    private Digests() {
    }

    public static byte[] sha1(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    /** The SHA-1 of the data in lower-case hex. */
    public static String sha1Hex(byte[] data) {
        try {
            return ByteUtils.toHex(sha1(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
