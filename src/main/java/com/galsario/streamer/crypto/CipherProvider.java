package com.galsario.streamer.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the ciphers the account store keeps its secrets with: AES/CBC with a key and IV made
 * for this install on first use and kept in the app's private storage.
 */
public class CipherProvider {
    private static final String STORE = "cipher";
    private static final String KEY = "key";
    private static final String IV = "iv";

    private final SharedPreferences store;

    public CipherProvider(Context context) {
        store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public Cipher createEncryptCipher() throws GeneralSecurityException {
        return create(Cipher.ENCRYPT_MODE);
    }

    public Cipher createDecryptCipher() throws GeneralSecurityException {
        return create(Cipher.DECRYPT_MODE);
    }

    private Cipher create(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(secret(KEY, 32), "AES"), new IvParameterSpec(secret(IV, 16)));
        return cipher;
    }

    private synchronized byte[] secret(String name, int size) {
        String stored = store.getString(name, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] made = new byte[size];
        new SecureRandom().nextBytes(made);
        store.edit().putString(name, Base64.encodeToString(made, Base64.NO_WRAP)).apply();
        return made;
    }
}
