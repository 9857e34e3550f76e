package com.galsario.streamer.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Binder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to assist in building rules to verify the signing keys of other apps.
 */
public class CertificateVerifier {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Platform");

    private final PackageManager packageManager;
    private final Certificate[] trustedCertificates;
    private final CertificateFactory certificateFactory;
    private final Set<String> trustedPackages = Collections.synchronizedSet(new HashSet<String>());

    public CertificateVerifier(PackageManager manager, Certificate[] certificates,
                               CertificateFactory factory) {
        this.packageManager = manager;
        this.trustedCertificates = certificates;
        this.certificateFactory = factory;
    }

    /**
     * Only the first signature is used. More than one is just warned about, and an empty array
     * makes the index throw.
     */
    static Certificate loadSignerCertificate(PackageManager manager, CertificateFactory factory,
                                             String packageName)
            throws PackageManager.NameNotFoundException, CertificateException {
        final PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        if (1 != info.signatures.length) {
            LOG.warn("Unexpected length of signatures: {}", info.signatures.length);
        }
        return factory.generateCertificate(
                new ByteArrayInputStream(info.signatures[0].toByteArray()));
    }

    /**
     * Returns the first trusted certificate whose public key verifies checkCertificate's
     * signature. A self-signed trusted certificate matches itself. Returns null when none
     * verifies.
     */
    private Certificate findTrustedSigner(Certificate checkCertificate) {
        for (Certificate trustedCert : trustedCertificates) {
            try {
                checkCertificate.verify(trustedCert.getPublicKey());
                return trustedCert;
            } catch (GeneralSecurityException ignored) {
            }
        }
        return null;
    }

    /**
     * Obtain the calling package UID using a Binder and validate it.
     * @throws SecurityException if calling package does not have a trusted signature
     */
    public void checkCallingPackage() throws SecurityException {
        String name = packageManager.getNameForUid(Binder.getCallingUid());
        checkPackage(name);
    }

    /**
     * Check a certificate against the list of trusted certificates.
     * @param packageName A name of the package to be associated with the certificate
     * @param certificate A certificate to be checked
     * @throws SecurityException if certificate is not trusted
     */
    public void trust(String packageName, Certificate certificate) throws SecurityException {
        // The signature check runs on every call. trustedPackages only keeps the log line to once
        // per package.
        final Certificate trustedCert = findTrustedSigner(certificate);
        if (null == trustedCert) {
            throw new SecurityException(packageName + " is not trusted");
        }
        if (trustedPackages.add(packageName)) {
            // Only X.509 signers are logged with their subject.
            if (trustedCert instanceof X509Certificate) {
                final X509Certificate x509 = (X509Certificate) trustedCert;
                final X500Principal principal = x509.getSubjectX500Principal();
                LOG.info("trust '{}' with certificate '{}'", packageName, principal.getName());
            }
        }
    }

    /**
     * Loads the signing certificate of a package to validate.
     * @param packageName Name of the package to be checked
     * @throws SecurityException if the signing certificate is not trusted.
     */
    public void checkPackage(String packageName) throws SecurityException {
        Certificate cert;
        try {
            // Both lookup failures become SecurityException, so callers handle a single exception
            // type.
            cert = loadSignerCertificate(packageManager, certificateFactory, packageName);
        } catch (CertificateException | PackageManager.NameNotFoundException e) {
            throw new SecurityException("Unable to obtain package signer: " + packageName, e);
        }
        trust(packageName, cert);
    }

    /**
     * Builder for {@link CertificateVerifier}.
     */
    public static class CertificateVerifierBuilder {
        private final CertificateFactory factory;
        private final PackageManager packageManager;
        private final ArrayList<Certificate> certificates = new ArrayList<>();
        private final AssetManager assets;

        public CertificateVerifierBuilder(Context context) throws CertificateException {
            factory = CertificateFactory.getInstance("X.509");
            packageManager = context.getPackageManager();
            assets = context.getAssets();
        }

        /**
         * The stream is closed even when parsing fails.
         */
        public CertificateVerifierBuilder addAssetCertificate(String path)
                throws IOException, CertificateException {
            InputStream stream = assets.open(path);
            try {
                Certificate certificate = factory.generateCertificate(stream);
                return addCertificate(certificate);
            } finally {
                stream.close();
            }
        }

        /**
         * Every file in the directory must parse. The first bad one throws and stops the remaining
         * files.
         */
        public CertificateVerifierBuilder addAssetCertificates(String directory)
                throws IOException, CertificateException {
            final String[] files = assets.list(directory);
            for (String file : files) {
                addAssetCertificate(directory + "/" + file);
            }
            return this;
        }

        /**
         * Null certificates are silently skipped.
         */
        public CertificateVerifierBuilder addCertificate(Certificate certificate) {
            if (null != certificate) {
                certificates.add(certificate);
            }
            return this;
        }

        public CertificateVerifierBuilder addPackageSigner(String packageName)
                throws PackageManager.NameNotFoundException, CertificateException {
            return addCertificate(loadSignerCertificate(packageManager, factory, packageName));
        }

        /**
         * The list is copied into a new array, so later additions do not change an already built
         * verifier.
         */
        public CertificateVerifier build() {
            return new CertificateVerifier(packageManager, certificates.toArray(new Certificate[0]),
                    factory);
        }
    }
}
