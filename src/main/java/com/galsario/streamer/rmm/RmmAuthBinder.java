/*
 * Serves the streamer's remote-management binder. A caller must first pass isConnected, where a
 * Base64 key is checked as an RSA signature over the caller's package name and signing
 * certificate; success pins that caller's UID. Every other interface method except getVersion is
 * refused unless it comes from the pinned UID. After that, setConfig stores the API and relay
 * addresses, isRunning reads a certificate-check flag from JSON options, checkPermission activates
 * a one-time password, and isInstalled passes a new serial to the service. isLocked binds the
 * agent session to an account built from those stored values and starts StreamerService, so
 * setConfig and isRunning must come before isLocked to take effect.
 */
package com.galsario.streamer.rmm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Build;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.galsario.streamer.StreamerService;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.agent.AgentSession;
import com.galsario.streamer.api.IStreamerProvider;
import com.galsario.streamer.service.ComponentProvider;
import com.galsario.streamer.service.SettingsAccess;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RmmAuthBinder extends IStreamerProvider.Stub {
    private final Logger log = LoggerFactory.getLogger("ST-Streamer");

    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwkvjIl6BA6DNISab7vFMJNvioUNNF9nJgb3GqfTMF9i/krgQK0F/rVHIn0iAm0LA0QWzdIce0NNbeMegw1eumArEHCrsdkho+0rOamQezJaES5TLvJfPlqm+B6izUKovUvHwiAkrT8Byhc1lh2uWBIPKcIdJYMzSlgaMzZtlFKinhylYeh5PybUS2dlOo8Qruh26eeCjneNvzxwWkQtcVvimgIrIcUGqzPRq4gklnG7YKishImZ0Rogz830pQ+aJkG/Ox56edB1ErGTdTnYx5qQgMxl3G1T5ay8+yyifihSRgS69DjsqoYh7xtkpjRAs0GCqyMZb3dcliY9tfS28gwIDAQAB";

    private final Context context;
    private final StreamerService service;
    private final PackageManager packageManager;
    private final ComponentProvider controller;
    private boolean inited = false;
    private int initedUid = -1;
    /**
     * Kept only in memory and copied into the account by isLocked; stays empty until setConfig
     * runs.
     */
    private String apiAddress = "";
    private String relayAddress = "";
    /**
     * False by default, so certificates are checked unless isRunning receives VERIFY_CERT false;
     * isLocked copies it into the account's persistent field.
     */
    private boolean skipCertVerify;

    public RmmAuthBinder(Context context, StreamerService service, ComponentProvider controller) {
        log.trace("");
        this.context = context;
        this.service = service;
        this.controller = controller;
        this.packageManager = context.getPackageManager();
    }

    @Override
    public String getVersion() throws RemoteException {
        return service.getServiceSerial();
    }

    @Override
    public boolean checkPermission(String password, int ttl) throws RemoteException {
        log.trace("pwd.len:{} ttl:{}", TextUtils.isEmpty(password) ? 0 : password.length(), ttl);

        if (!inited || Binder.getCallingUid() != initedUid) {
            log.warn("Not inited");
            return false;
        }

        // Example: a ttl of -1 becomes 120 and 90000 becomes 86400, so the service always gets 1
        // to 86400 seconds.
        if (ttl <= 0) {
            ttl = 120; // default to 120s if ttl is none
        }

        if (ttl > 86400) { // 24 * 60 * 60;
            ttl = 86400; // max out 24 hours
        }

        service.activateOtp(password, ttl);
        return true;
    }


    private String rmmCode;
    @Override
    public boolean isInstalled(String code) throws RemoteException {
        log.trace("rmmCode:<{}>", code);
        if (!inited || Binder.getCallingUid() != initedUid) {
            log.warn("Not inited");
            return false;
        }
        // Only a verified caller can change the serial; the code is saved and passed straight to
        // the service.
        rmmCode = code;
        service.onSerialChanged(code);
        return true;
    }

    private String callerPackage;
    private Signature[] callerSignatures;

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // remember the calling package and its signatures for later verification
        synchronized (this) {
            // Runs before dispatch on the binder thread, so the UID is still the remote caller's;
            // an unknown package fails the transaction with a RemoteException.
            callerPackage = packageManager.getNameForUid(Binder.getCallingUid());

            try {
                PackageInfo callerPackageInfo = packageManager
                        .getPackageInfo(callerPackage, PackageManager.GET_SIGNATURES);
                callerSignatures = callerPackageInfo.signatures;
            } catch (PackageManager.NameNotFoundException e) {
                throw new RemoteException(e.getMessage());
            }
        }

        return super.onTransact(code, data, reply, flags);
    }

    @Override
    public boolean isRunning(String option) throws RemoteException {
        log.trace("option:<{}>", option);
        if (!inited || Binder.getCallingUid() != initedUid) {
            log.warn("Not inited");
            return false;
        }
        // A null or empty option leaves skipCertVerify unchanged, but a JSON object without
        // VERIFY_CERT resets it to false. Example: {"VERIFY_CERT":false} sets skipCertVerify to
        // true. Malformed JSON is only logged, and the call still returns true.
        if (!TextUtils.isEmpty(option)) {
            try {
                JSONObject options = new JSONObject(option);
                boolean verifyCert = options.optBoolean("VERIFY_CERT", true);
                skipCertVerify = !verifyCert;
            } catch (JSONException e) {
                log.warn("Failed to parse server option\n", e);
            }
        }
        return true;
    }

    @Override
    public boolean isConnected(String key) throws RemoteException {
        log.trace("key:<{}>", key);
        boolean verified = false;
        try {
            byte[] publicKey = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            byte[] signData = Base64.decode(key, Base64.DEFAULT);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // The signed message is the package name followed by the raw certificate bytes. Unlike
            // AuthBinder.deployGateway, success here only pins the UID; the serial is left to
            // isInstalled.
            synchronized (this) {
                String callerPackage = packageManager.getNameForUid(Binder.getCallingUid());
                Signature[] callerSignatures = packageManager
                        .getPackageInfo(callerPackage, PackageManager.GET_SIGNATURES).signatures;
                log.debug("Caller package <{}>", callerPackage);

                if (callerSignatures != null) {
                    for (Signature signature : callerSignatures) {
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

                        // The first certificate that verifies sets both flags and stops the loop;
                        // if none verifies, earlier init state is kept.
                        if (verifier.verify(signData)) {
                            inited = true;
                            initedUid = Binder.getCallingUid();
                            verified = true;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Bad Base64, an unknown package or a certificate parse error reaches the caller as a
            // RemoteException, not as false.
            throw new RemoteException(e.getMessage());
        }

        log.debug("Caller init {}", verified ? "SUCCESS" : "FAILED");
        return verified;
    }

    @Override
    public boolean isLocked(String code) throws RemoteException {
        log.trace("deployCode:<{}>", code);

        if (!inited || Binder.getCallingUid() != initedUid) {
            log.warn("Not inited");
            return false;
        }

        // A null or empty deploy code is refused before the agent is touched.
        if (TextUtils.isEmpty(code)) {
            log.warn("Code <{}> invalid", code);
            return false;
        }

        AgentSession agent = controller.getNetworkInfo();
        AgentSession.SessionInfoProvider sessionInfo = agent.getInfoProvider();
        // The account is rebound only when session info exists and its account id differs from
        // code. If there is no session info, or the ids match, binding is skipped, but the service
        // is still started below.
        if (sessionInfo != null && !code.equals(sessionInfo.getAccountId())) {
            // When the session stops after binding, the listener starts it again, so a deploy ends
            // with a running session; errors are only logged.
            agent.setSessionListener(new AgentSession.SessionListener() {
                @Override
                public void onSessionStarted(AgentSession session) {
                    log.info("Deploy start");
                }

                @Override
                public void onSessionStopped(AgentSession session) {
                    log.info("Deploy success");
                    session.startSession();
                }

                @Override
                public void onSessionError(AgentSession session, String desc, int responseCode, Integer mainCode) {
                    log.info("Deploy failed {} - {}({})", responseCode, mainCode, desc);
                }
            });

            // The RMM license account is overwritten with the addresses from setConfig and the
            // flag from isRunning; if setConfig never ran, both addresses are empty strings.
            ServerAccount account = controller.createSettings(null).getLicense(SettingsAccess.LicenseSource.RMM);
            account.serverAddress = apiAddress;
            account.devBackendUrl = relayAddress;
            account.persistent = skipCertVerify;
            agent.bindAccount(account, code);
        }

        Intent streamerStart = new Intent(Intent.ACTION_RUN, null, context, StreamerService.class);
        // API 26 and above require startForegroundService to start a service from the background;
        // older releases use startService.
        if (26 <= Build.VERSION.SDK_INT) {
            this.context.startForegroundService(streamerStart);
        } else {
            this.context.startService(streamerStart);
        }

        return true;
    }

    @Override
    public boolean setConfig(String apiAddress, String relayAddress) throws RemoteException {
        log.trace("apiAddress:<{}> relayAddress:{}", apiAddress, relayAddress);
        if (!inited || Binder.getCallingUid() != initedUid) {
            log.warn("Not inited");
            return false;
        }

        this.apiAddress = apiAddress;
        // A null or empty relay address keeps the previous value, while apiAddress is always
        // replaced, even by null or empty.
        if (!TextUtils.isEmpty(relayAddress)) {
            this.relayAddress = relayAddress;
        }
        return true;
    }


}
