package com.galsario.streamer.signature;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * The certificates a package is signed with.
 */
public class PlatformCertificates {
    private final Context context;

    public PlatformCertificates(Context context) {
        this.context = context;
    }

    /** The package's signing certificates, or null when they can't be read. */
    @SuppressWarnings("deprecation")
    public Certificate[] getSignatures(String packageName) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Certificate[] certificates = new Certificate[signatures.length];
            for (int i = 0; i < signatures.length; i++) {
                certificates[i] = factory.generateCertificate(new ByteArrayInputStream(signatures[i].toByteArray()));
            }
            return certificates;
        } catch (PackageManager.NameNotFoundException | CertificateException | NullPointerException e) {
            return null;
        }
    }
}
