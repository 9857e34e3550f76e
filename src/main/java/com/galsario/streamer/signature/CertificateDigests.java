package com.galsario.streamer.signature;

import com.galsario.streamer.utils.ByteUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Fingerprints of an encoded certificate, in hex.
 */
public final class CertificateDigests {
    private CertificateDigests() {
    }

    public static String toMd5(byte[] encoded) {
        return digest("MD5", encoded);
    }

    public static String toSha1(byte[] encoded) {
        return digest("SHA-1", encoded);
    }

    public static String toSha256(byte[] encoded) {
        return digest("SHA-256", encoded);
    }

    private static String digest(String algorithm, byte[] encoded) {
        try {
            return ByteUtils.toHex(MessageDigest.getInstance(algorithm).digest(encoded));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
