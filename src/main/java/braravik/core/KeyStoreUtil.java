/*
 * Keeps string secrets as secret-key entries in a keystore file protected by one access key, which
 * deriveAccessKey can derive from a secret. openKeyStore and saveSecretKey create the file when it
 * is absent, readSecretKey reads one alias, and pickRandomEntry returns a randomly chosen alias
 * with its secret. The same access key protects both the store and every entry, so each call that
 * touches one file must get the same key.
 */
package braravik.core;

import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreUtil {

    private static final Logger log = LoggerFactory.getLogger("ST-Braravik");

    private static final String EMPTY               = "";
    /**
     * If no installed provider offers this algorithm, deriveAccessKey logs the error and returns
     * null.
     */
    private static final String PBE_ALGORITHM       = "PBEWITHSHAAND256BITAES-CBC-BC";
    /**
     * Fixed for every derivation, so the same secret always yields the same access key.
     */
    private static final byte[] SALT                = {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

    /**
     * Loads the file when it exists, where a wrong accessKey makes load throw IOException and
     * nothing is written; otherwise it writes a new empty keystore to path and returns it.
     */
    public static KeyStore openKeyStore(String path, String accessKey) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
        File keyStoreFile = new File(path);
        KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());
        if (keyStoreFile.exists()) {
            try (FileInputStream in = new FileInputStream(keyStoreFile)) {
                jks.load(in, accessKey.toCharArray());
            }
        } else {
            try (FileOutputStream out = new FileOutputStream(path)) {
                // load(null, ...) initializes an empty store, which store requires before it can
                // write.
                jks.load(null, accessKey.toCharArray());
                jks.store(out, accessKey.toCharArray());
            }
        }
        return jks;
    }

    /**
     * Returns the entry's raw key bytes decoded with the platform default charset, mirroring
     * saveSecretKey's getBytes. An unknown alias makes getEntry return null and the next line
     * throw, and an entry of another kind throws ClassCastException.
     */
    public static String readSecretKey(String alias, InputStream stream, String accessKey) throws Exception {
        KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());
        jks.load(null, accessKey.toCharArray());
        KeyStore.PasswordProtection keyProtection = new KeyStore.PasswordProtection(accessKey.toCharArray());
        jks.load(stream, accessKey.toCharArray());
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) jks.getEntry(alias, keyProtection);
        byte[] bytes = secretKeyEntry.getSecretKey().getEncoded();
        return new String(bytes);
    }

    public static String readSecretKeyFile(String alias, String path, String accessKey) throws Exception {
        try (FileInputStream stream = new FileInputStream(path)) {
            return readSecretKey(alias, stream, accessKey);
        }
    }

    /**
     *
     * @param secret secret key
     * @return access key
     */
    public static String deriveAccessKey(String secret) {
        // Runs PBE with 1024 iterations for a 256-bit key and returns the encoded key as Base64
        // without line breaks. On the two caught exceptions it logs and returns null; a null
        // secret throws, and the debug log shows only "***".
        String accessKey = null;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(PBE_ALGORITHM);
            KeySpec keySpec = new PBEKeySpec(secret.toCharArray(), SALT, 1024, 256);
            byte[] raw = factory.generateSecret(keySpec).getEncoded();
            accessKey = Base64.encodeToString(raw, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            log.error("Exception\n", e);
        }
        log.debug("getKeyStoreAccessKey:{}", accessKey == null ? null : "***");
        return accessKey;
    }

    /**
     * Loads the store, collects every alias and picks one with a new Random, returning null when
     * the store is empty or the secret is empty. Streams that support mark are reset and parsed
     * again through readSecretKey; a ByteArrayInputStream with no mark set resets to its start.
     * Otherwise the entry is read from the store already loaded, and a non-secret entry throws
     * ClassCastException to the caller.
     */
    public static AbstractMap.SimpleEntry<String, String> pickRandomEntry(InputStream stream, String accessKey) throws Exception {
        KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());
        jks.load(stream, accessKey.toCharArray());
        Enumeration<String> enumeration = jks.aliases();
        ArrayList<String> aliases = new ArrayList<>();
        Random rand = new Random();
        while (enumeration.hasMoreElements()) {
            aliases.add(enumeration.nextElement());
        }
        // With three aliases, nextInt(3) yields 0, 1 or 2; the empty check avoids nextInt(0),
        // which throws.
        String selectedAlias = aliases.isEmpty() ? null : aliases.get(rand.nextInt(aliases.size()));

        SimpleEntry<String, String> result = null;
        if (!TextUtils.isEmpty(selectedAlias)) {
            String secret;
            if (stream.markSupported()) {
                try {
                    stream.reset();
                    secret = readSecretKey(selectedAlias, stream, accessKey);
                } catch (IOException e) {
                    log.error("Exception\n", e);
                    secret = null;
                }
            } else {
                SecretKey secretKey = ((KeyStore.SecretKeyEntry)jks.getEntry(selectedAlias, new KeyStore.PasswordProtection(accessKey.toCharArray()))).getSecretKey();
                secret = new String(secretKey.getEncoded());
            }
            // A stored empty secret gives null, just like a failed reset.
            if (!TextUtils.isEmpty(secret)) {
                result = new SimpleEntry<>(selectedAlias, secret);
            } else {
                log.warn("Can't find secret key by alias:{}", selectedAlias);
            }
        } else {
            log.warn("Can't find secret key entry alias from keystore");
        }
        return result;
    }

    public static SimpleEntry<String, String> pickRandomEntryFile(String path, String accessKey) throws Exception {
        try (FileInputStream stream = new FileInputStream(path)) {
            return pickRandomEntry(stream, accessKey);
        }
    }

    /**
     * Adds the alias, or replaces an existing entry under it, keeps the file's other entries and
     * then rewrites the whole file. An existing file that does not open with accessKey makes load
     * throw before anything is written.
     */
    public static void saveSecretKey(String alias, String secret, String path, String accessKey) throws Exception {
        // Create new a key store
        KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());

        File file = new File(path);
        if (file.exists()) {
            try (FileInputStream inputStream = new FileInputStream(path)) {
                jks.load(inputStream, accessKey.toCharArray());
            }
        } else {
            jks.load(null, accessKey.toCharArray());
        }

        KeyStore.PasswordProtection keyProtection = new KeyStore.PasswordProtection(accessKey.toCharArray());

        // Create new key for storing in the key store
        byte[] secretByte = secret.getBytes();
        SecretKey secretKey = new SecretKeySpec(secretByte, EMPTY);

        KeyStore.SecretKeyEntry secretKeyEntry = new KeyStore.SecretKeyEntry(secretKey);

        // Store the secret key
        jks.setEntry(alias, secretKeyEntry, keyProtection);

        // Save to key store file
        // Opened only after the existing file has been loaded, because opening the stream
        // truncates that file.
        try (FileOutputStream out = new FileOutputStream(path)) {
            jks.store(out, accessKey.toCharArray());
        }
    }
}
