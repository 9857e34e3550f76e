package com.galsario.streamer.openssl;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Builds X509Store objects from Java KeyStore certificates.
 */
public class X509StoreFactory {

    /**
     * Grab every X509 certificate alias from a store and add it to an X509_STORE
     */
    static public X509Store fromKeyStore(KeyStore keyStore) throws KeyStoreException, CertificateEncodingException {
        ArrayList<byte[]> certList = new ArrayList<>();
        // Aliases whose entry is not an X509 certificate are skipped, and so is a null result.
        for (Enumeration<String> alias = keyStore.aliases(); alias.hasMoreElements(); ) {
            Certificate certificate = keyStore.getCertificate(alias.nextElement());
            if (certificate instanceof X509Certificate) {
                X509Certificate x509Certificate = (X509Certificate) certificate;
                certList.add(x509Certificate.getEncoded());
            }
        }
        // All encodings are taken before the native store is created, so an encoding error throws
        // before any native store is allocated.
        byte[][] certs = certList.toArray(new byte[0][]);
        X509Store store = new X509Store();
        store.addCertificates(certs);
        // The caller owns the returned store and must close it or take its handle.
        return store;
    }

    /**
     * Builds an X509_STORE from the certificates of the "AndroidCAStore" KeyStore.
     */
    static public X509Store fromAndroidCaStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
        // AndroidCAStore holds the device's trusted CA certificates and reads no input stream,
        // hence the null parameter.
        keyStore.load(null);
        return fromKeyStore(keyStore);
    }

}
