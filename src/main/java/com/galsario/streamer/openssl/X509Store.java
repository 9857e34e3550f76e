/*
 * Owns one native X509_STORE handle. The constructor allocates it, the add methods copy
 * DER-encoded certificates into it, and close frees it once and then zeroes the handle.
 */
package com.galsario.streamer.openssl;

import java.io.Closeable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * The interface to OpenSSL's native memory X509_STORE
 */
public class X509Store implements Closeable {

    public X509Store() {
        this.nativeHandle = nativeInitialize();
    }

    public void addCertificate(X509Certificate cert) throws CertificateEncodingException {
        byte[] data = cert.getEncoded();
        nativeAddCertificate(nativeHandle, data);
    }

    public void addCertificates(byte[][] certs) {
        for(byte[] cert : certs) {
            nativeAddCertificate(nativeHandle, cert);
        }
    }

    /**
     * Hands ownership to the caller: once the field is zero, close and finalize no longer free the
     * store, so the caller must dispose of it.
     */
    public long takeHandle() {
        long handle = nativeHandle;
        nativeHandle = 0;
        return handle;
    }

    @Override
    public void close() {
        if (nativeHandle != 0) {
            nativeDispose(nativeHandle);
            nativeHandle = 0;
        }
    }

    private static native long nativeInitialize();
    private static native void nativeDispose(long memoryHandle);
    private static native int nativeAddCertificate(long storeHandle, byte[] cert);

    /**
     * Returns the handle but keeps ownership; close still frees it.
     */
    public long getHandle() {
        return nativeHandle;
    }

    private long nativeHandle;

    @Override
    protected void finalize() throws Throwable {
        close();
    }
}
