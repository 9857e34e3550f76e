/*
 * Exposes a binder interface that lets an outside app activate one-time passwords only after it
 * proves its identity through deployGateway. onTransact runs before every incoming call and, under
 * the object lock, records the caller's package and signatures. deployGateway checks a Base64
 * signature, supplied by the caller, against each of the caller's signing certificates. The first
 * match saves the code, hands it to the service as the new serial, and pins the caller's UID.
 * setPassword succeeds only for that same UID, so deployGateway must succeed first.
 */
package com.galsario.streamer.rmm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.streamer.StreamerService;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuthBinder extends RmmProvider.Stub {
    private final Logger log = LoggerFactory.getLogger("ST-Streamer");

    /**
     * Base64 text of an X.509-encoded RSA public key; deployGateway decodes it and gives it to
     * SignatureVerifier to check the caller's key argument.
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwkvjIl6BA6DNISab7vFMJNvioUNNF9nJgb3GqfTMF9i/krgQK0F/rVHIn0iAm0LA0QWzdIce0NNbeMegw1eumArEHCrsdkho+0rOamQezJaES5TLvJfPlqm+B6izUKovUvHwiAkrT8Byhc1lh2uWBIPKcIdJYMzSlgaMzZtlFKinhylYeh5PybUS2dlOo8Qruh26eeCjneNvzxwWkQtcVvimgIrIcUGqzPRq4gklnG7YKishImZ0Rogz830pQ+aJkG/Ox56edB1ErGTdTnYx5qQgMxl3G1T5ay8+yyifihSRgS69DjsqoYh7xtkpjRAs0GCqyMZb3dcliY9tfS28gwIDAQAB";

    private final Context context;
    private final StreamerService service;
    private final PackageManager packageManager;

    /**
     * Set by a successful deployGateway and never cleared; a later successful caller with another
     * UID replaces initedUid, and with it the app allowed to call setPassword.
     */
    private boolean inited = false;
    private int initedUid = -1;

    public AuthBinder(Context context, StreamerService service) {
        log.trace("");
        this.context = context;
        this.service = service;
        this.packageManager = context.getPackageManager();
    }

    @Override
    public String getStatus() throws RemoteException {
        return service.getServiceSerial();
    }

    @Override
    public boolean setPassword(String password, int ttl) throws RemoteException {
        // Logs only the password length, 0 for null or empty, never the password itself.
        log.trace("pwd.len:{} ttl:{}", TextUtils.isEmpty(password) ? 0 : password.length(), ttl);

        // Refuses callers before any successful deployGateway, and refuses any UID other than the
        // one that passed it.
        if (!inited || Binder.getCallingUid() != initedUid) {
            log.warn("Not inited");
            return false;
        }

        // Example: a ttl of 0 or -5 becomes 120, and 100000 is clamped to 86400, so the service
        // always gets 1 to 86400 seconds.
        if (ttl <= 0) {
            ttl = 120; // default to 120s if ttl is none
        }

        if (ttl > 86400) { // 24 * 60 * 60;
            ttl = 86400; // max out 24 hours
        }

        service.activateOtp(password, ttl);
        return true;
    }

    private String callerPackage;
    private Signature[] callerSignatures;

    @Override
    public boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {
        // remember the calling package and its signatures for later verification
        synchronized (this) {
            // Runs on the binder thread before the method is dispatched, so Binder.getCallingUid
            // here still names the remote caller.
            callerPackage = packageManager.getNameForUid(Binder.getCallingUid());

            try {
                PackageInfo callerPackageInfo = packageManager
                        .getPackageInfo(callerPackage, PackageManager.GET_SIGNATURES);
                callerSignatures = callerPackageInfo.signatures;
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown package aborts the whole transaction before super.onTransact
                // dispatches it.
                throw new RemoteException(e.getMessage());
            }
        }

        return super.onTransact(code, data, reply, flags);
    }

    private String initCode;

    @Override
    public boolean deployGateway(String code, String key) throws RemoteException {
        log.trace("code:<{}> key:<{}>", code, key);
        boolean verified = false;

        try {
            // The signed message is the caller's package name followed by the raw bytes of one of
            // its signing certificates, so a key only works for that package and signer.
            byte[] publicKey = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            byte[] signData = Base64.decode(key, Base64.DEFAULT);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            String callerPackage = packageManager.getNameForUid(Binder.getCallingUid());
            Signature[] callerSignatures = packageManager
                    .getPackageInfo(callerPackage, PackageManager.GET_SIGNATURES).signatures;
            synchronized (this) {
                log.debug("Caller package <{}>", callerPackage);

                if (callerSignatures != null) {
                    for (Signature signature : callerSignatures) {
                        // The certificate is parsed only to log its subject name; verification
                        // uses the raw signature bytes.
                        Certificate certificate = certificateFactory
                                .generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                        if (certificate instanceof X509Certificate) {
                            X509Certificate x509Certificate = (X509Certificate) certificate;
                            log.debug("Caller signature <{}>", x509Certificate.getSubjectX500Principal().getName());
                        }
                        SignatureVerifier verifier = new SignatureVerifier.VerifierBuilder()
                                .setMessage(callerPackage)
                                .setData(signature.toByteArray())
                                .setPublicKey(publicKey).build();

                        // The first certificate that verifies wins and break skips the rest; the
                        // serial is updated before inited and initedUid are set.
                        if (verifier.verify(signData)) {
                            initCode = code;
                            service.onSerialChanged(code);
                            inited = true;
                            initedUid = Binder.getCallingUid();
                            verified = true;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // A failure such as bad Base64 in key, an unknown package or an unparsable certificate
            // reaches the caller as a RemoteException, not as false.
            throw new RemoteException(e.getMessage());
        }

        log.debug("Caller init {}", verified ? "SUCCESS" : "FAILED");
        return verified;
    }
}
