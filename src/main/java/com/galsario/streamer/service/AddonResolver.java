package com.galsario.streamer.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import com.galsario.streamer.resources.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Helper class for resolving Add-on app
 */
public class AddonResolver {

    /**
     * Reads two hex digits per byte, so "0aff" becomes {0x0a, (byte) 0xff}. A trailing odd digit
     * is dropped, and a non-hex pair throws NumberFormatException.
     */
    static byte[] hexToBytes(String hex) {
        final byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int offset = i * 2;
            // Parsed as short because 0x80 to 0xff exceed the byte range. The cast then wraps 255
            // to -1.
            data[i] = (byte)Short.parseShort(hex.substring(offset, offset + 2), 16);
        }
        return data;
    }

    /**
     * A certificate match wins over the Zebra brand check, and null means neither applied. The
     * resource stream is closed even if the lookup throws.
     */
    public static String resolveAddonPackage(final Context ctx) throws IOException, PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        final InputStream in = ctx.getResources().openRawResource(R.raw.cert);
        try {
            final String packageName = findAddonByCertificate(ctx, in);
            if (!TextUtils.isEmpty(packageName)) {
                return packageName;
            }
        } finally {
            in.close();
        }

        if ("Zebra".equalsIgnoreCase(Build.BRAND)) {
            return "com.galsario.streamer.addon.zebra";
        }

        return null;
    }

    static String findAddonByCertificate(final Context ctx, @androidx.annotation.NonNull final InputStream certFile) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        // get Android certificate
        final PackageInfo apk = ctx.getPackageManager().getPackageInfo("android", PackageManager.GET_SIGNATURES);
        try {
            final Map<ByteBuffer, String> certs = loadSignatureMap(certFile);
            // Only the first signature of the platform package is hashed.
            if (apk.signatures.length > 0) {
                final Signature certificate = apk.signatures[0];
                final byte[] data = certificate.toByteArray();

                // compute SHA256
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                final byte[] hashed = digest.digest(data);
                // Wrapped in a ByteBuffer because its equals and hashCode compare content, while
                // byte[] keys compare by identity.
                final ByteBuffer key = ByteBuffer.wrap(hashed);
                final String packageName = certs.get(key);

                return packageName;
            }
        } catch (IOException e) {
            // A certificate resource that can't be read counts as no match rather than an error.
            return null;
        }
        return null;
    }

    /**
     * Each property maps a package name to the hex SHA-256 of a platform certificate. The map is
     * inverted so the digest is the key, and two packages with the same digest leave only one, in
     * no defined order.
     */
    static Map<ByteBuffer, String> loadSignatureMap(InputStream in) throws IOException {
        final Properties props = new Properties();
        props.load(in);

        final Map<ByteBuffer, String> map = new HashMap<>();

        for (String packageName : props.stringPropertyNames()) {
            map.put(
                    ByteBuffer.wrap(hexToBytes(props.getProperty(packageName))),
                    packageName);
        }

        return map;
    }
}
