package com.galsario.streamer;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. The key comes from the
 * password and salt through PBKDF2 with HMAC-SHA1, 1024 iterations and 256 bits. Ciphertext and IV
 * travel as Base64 without line breaks.
 */
public class AesCipher {
	private static final String CHARSET_NAME = "UTF-8";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	
	/**
	 * size counts raw bytes, not characters; 16 bytes encode to 24 Base64 characters, which is one
	 * AES block and so usable as an IV string.
	 */
	public static String randomBase64(final int size){
		final byte[] data = new byte[size];
		final SecureRandom sr = new SecureRandom();
		sr.nextBytes(data);
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
	
	private SecretKey deriveKey256(final char[] password, final byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException  {
		return deriveKey(password, salt, 256);
	}
	
	/**
	 * The key is derived again on every call; keySize is in bits.
	 */
	private SecretKey deriveKey(final char[] password, final byte[] salt, final int keySize) throws NoSuchAlgorithmException, InvalidKeySpecException {
		final KeySpec keySpec = new PBEKeySpec(password, salt, 1024, keySize);
		final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

		return new SecretKeySpec(keyFactory.generateSecret(keySpec).getEncoded(), "AES");
	}
	
	private char[] password;
	private byte[] salt;
	
	public AesCipher(final String password, final String salt){
		this.password = password.toCharArray();
		this.salt = salt.getBytes();
	}
	
	/**
	 * Returns null when either argument is null. Base64 decoding runs outside the try, so
	 * malformed input throws from here. Key, IV or padding failures in decryptRaw are logged and
	 * give null.
	 */
	public String decrypt(final String cipherStr, final String ivStr){
		if(cipherStr == null){
			return null;
		}
		
		if(ivStr == null){
			return null;
		}
		
		final byte[] cipherBytes = Base64.decode(cipherStr, Base64.NO_WRAP);
		final byte[] ivBytes = Base64.decode(ivStr, Base64.NO_WRAP);
		return decryptRaw(cipherBytes, ivBytes, password, salt);
	}
	
	/**
	 * Uses the password and salt passed in, not the fields. The IV must be 16 bytes; any other
	 * length fails in init and gives null.
	 */
	public String decryptRaw(final byte[] cipherBytes, final byte[] ivBytes, final char[] password, final byte[] salt){
		try {
			final SecretKey key = deriveKey256(password, salt);
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			final AlgorithmParameterSpec iv = new IvParameterSpec(ivBytes);
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			final byte[] clearBytes = cipher.doFinal(cipherBytes);
			return new String(clearBytes, CHARSET_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * With the same key, IV and cleartext, the ciphertext is always identical.
	 */
	public String encrypt(final String cleartext, final String ivStr){
		return encryptRaw(cleartext, new IvParameterSpec(Base64.decode(ivStr, Base64.NO_WRAP)), password, salt);
	}
	
	/**
	 * Returns Base64 ciphertext, or null for null cleartext or any cipher failure.
	 */
	public String encryptRaw(final String cleartext, final IvParameterSpec iv, final char[] password, final byte[] salt){
		if(cleartext == null){
			return null;
		}

		try {
			final SecretKey key = deriveKey256(password, salt);
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			final byte[] clearBytes = cleartext.getBytes(CHARSET_NAME);
			final byte[] encryptedBytes = cipher.doFinal(clearBytes);
			return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
