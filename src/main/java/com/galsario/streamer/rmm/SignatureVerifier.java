/*
 * Checks and creates SHA256withRSA signatures over a message string followed by a byte array.
 * VerifierBuilder turns X.509-encoded public key bytes into an RSA key and builds a
 * SignatureVerifier. Signer does the same with PKCS#8 private key bytes to create a signature. A
 * signature from Signer verifies only when the verifier is given the same message and data, fed in
 * the same order.
 */
package com.galsario.streamer.rmm;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
    private final PublicKey publicKey;
    private final String message;
    private final byte[] signedData;

    public SignatureVerifier(PublicKey publicKey, String message, byte[] signedData) {
        this.publicKey = publicKey;
        this.message = message;
        this.signedData = signedData;
    }

    public boolean verify(byte[] signData) {
        try {
            Signature sign = Signature.getInstance("SHA256withRSA");
            sign.initVerify(publicKey);
            // getBytes uses the platform default charset, so signer and verifier must encode the
            // message alike; the message always goes in before the data.
            sign.update(message.getBytes());
            sign.update(signedData);
            // Any exception, such as a null key or message, makes the result false instead of an
            // error.
            return sign.verify(signData);
        } catch (Exception e) {
        }
        return false;
    }

    public static class Signer {
        private String message;
        private byte[] data;

        private PrivateKey privateKey;

        public Signer setData(byte[] data) {
            this.data = data;
            return this;
        }

        public Signer setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Throws if the bytes are not a valid PKCS#8 RSA private key, leaving the previous key in
         * place.
         */
        public Signer setPrivateKey(byte[] privateKeyData) throws NoSuchAlgorithmException, InvalidKeySpecException {
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(privateKeyData));
            this.privateKey = privateKey;
            return this;
        }

        /**
         * Returns null rather than throwing when any step fails, for example if setPrivateKey was
         * never called.
         */
        public byte[] sign() {
            try {
                Signature signer = Signature.getInstance("SHA256withRSA");
                signer.initSign(privateKey);
                signer.update(message.getBytes());
                signer.update(data);

                return signer.sign();

            } catch (Exception e) {
            }
            return null;
        }
    }

    public static class VerifierBuilder {
        private byte[] data;
        private String message;
        private PublicKey publicKey;

        public SignatureVerifier build() {
            return new SignatureVerifier(publicKey, message, data);
        }

        public VerifierBuilder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public VerifierBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Throws if the bytes are not a valid X.509-encoded RSA public key; build must come after
         * this, or the verifier's key is null and verify returns false.
         */
        public VerifierBuilder setPublicKey(byte[] publicKeyData) throws NoSuchAlgorithmException, InvalidKeySpecException {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(publicKeyData));
            this.publicKey = publicKey;
            return this;
        }

    }
}
