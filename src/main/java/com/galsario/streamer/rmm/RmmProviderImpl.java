/*
 * Serves the RmmProvider2 binder for the streamer service and gates its management calls on a
 * per-uid signature check. A client first calls verifyCaller with a base64 token. The class looks
 * up the calling uid's package and signing certificates, and when SignatureVerifier accepts the
 * token for one of them it records the uid in verifiedUids. setPassword, deployGateway, setRmmCode
 * and deployCode each return false unless the current calling uid is in that set, while getStatus
 * is open to any caller. deployGateway stores the address that deployCode later puts into the
 * server account, so it must run first for deployCode to bind a non-empty address.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.streamer.StreamerService;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.agent.AgentSession;
import com.galsario.streamer.service.ComponentProvider;
import com.galsario.streamer.service.SettingsAccess;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RmmProviderImpl extends RmmProvider2.Stub {
    private final Logger LOG = LoggerFactory.getLogger("ST-Streamer");
    private final StreamerService service;
    private final PackageManager packageManager;
    private final ComponentProvider serviceManager;
    private Signature[] callerSignatures;
    private String callerPackage;

    private final Context context;
    private String rmmCode;
    private boolean verifyCert;

    private boolean initialized = false;
    /**
     * Holds the uids that passed verifyCaller, read and written only under the lock on this.
     * Nothing in this class removes an entry, so a uid stays verified for the life of this object.
     */
    private final Set<Integer> verifiedUids = new HashSet<>();
    /**
     * This stays empty until deployGateway runs, and deployCode copies whatever value is here into
     * the account it binds.
     */
    private String gatewayAddress = "";
    private static final String RSA_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwkvjIl6BA6DNISab7vFMJNvioUNNF9nJgb3GqfTMF9i/krgQK0F/rVHIn0iAm0LA0QWzdIce0NNbeMegw1eumArEHCrsdkho+0rOamQezJaES5TLvJfPlqm+B6izUKovUvHwiAkrT8Byhc1lh2uWBIPKcIdJYMzSlgaMzZtlFKinhylYeh5PybUS2dlOo8Qruh26eeCjneNvzxwWkQtcVvimgIrIcUGqzPRq4gklnG7YKishImZ0Rogz830pQ+aJkG/Ox56edB1ErGTdTnYx5qQgMxl3G1T5ay8+yyifihSRgS69DjsqoYh7xtkpjRAs0GCqyMZb3dcliY9tfS28gwIDAQAB";

    public RmmProviderImpl(Context context, final StreamerService service, ComponentProvider manager) {
        LOG.trace("");
        this.context = context;
        this.service = service;
        this.serviceManager = manager;
        packageManager = context.getPackageManager();
    }

    @Override
    public String getStatus() throws RemoteException {
        // This is not gated by isCallerVerified, so any binder client can read the serial.
        return service.getServiceSerial();
    }

    private boolean isCallerVerified() {
        // This is read on the binder thread serving the call and identifies the process that sent
        // the transaction.
        int uid = Binder.getCallingUid();
        synchronized (this) {
            return verifiedUids.contains(uid);
        }
    }

    @Override
    public boolean setPassword(String pwd, int ttl) throws RemoteException {
        LOG.trace("pwd.len:{} ttl:{}", TextUtils.isEmpty(pwd) ? 0 : pwd.length(), ttl);
        if (!isCallerVerified()) {
            LOG.warn("Not inited");
            return false;
        }

        // Clamps ttl into 1..86400; for example, 0 or -5 become 120, 100000 becomes 86400, and 600
        // passes through unchanged.
        if (ttl <= 0) {
            ttl = 2 * 60;
        } else if (ttl > 24 * 60 * 60) {
            ttl = 24 * 60 * 60;
        }

        service.activateOtp(pwd, ttl);
        return true;
    }

    @Override
    public boolean deployGateway(String gateway, String deployOption) throws RemoteException {
        LOG.trace("deployGateway:<{}> option:{}", gateway, deployOption);
        if (!isCallerVerified()) {
            LOG.warn("Not inited");
            return false;
        }

        // The gateway is stored without any format check, so an empty or null value is kept as is.
        gatewayAddress = gateway;
        if (!TextUtils.isEmpty(deployOption)) {
            try {
                verifyCert = !new JSONObject(deployOption).optBoolean("VERIFY_CERT", true);
            } catch (JSONException e) {
                LOG.warn("Failed to parse gateway option\n", e);
            }
        }
        return true;
    }

    @Override
    public boolean setRmmCode(String rmmCode){
        LOG.trace("rmmCode:<{}>", rmmCode);
        if (!isCallerVerified()) {
            LOG.warn("Not inited");
            return false;
        }
        this.rmmCode = rmmCode;
        service.onSerialChanged(rmmCode);
        return true;
    }

    @Override
    public boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {
        // Remember the calling package and its signatures for verifyCaller
        synchronized (this) {
            // This runs for every incoming transaction before dispatch; if the calling uid's
            // package cannot be found, the whole call fails with a RemoteException and no method
            // is invoked.
            String caller = packageManager.getNameForUid(Binder.getCallingUid());
            callerPackage = caller;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(caller, PackageManager.GET_SIGNATURES);
                callerSignatures = packageInfo.signatures;
            } catch (PackageManager.NameNotFoundException e) {
                throw new RemoteException(e.getMessage());
            }
        }
        return super.onTransact(code, data, reply, flags);
    }

    @Override
    public boolean verifyCaller(String key) throws RemoteException {
        LOG.trace("key.len:{}", TextUtils.isEmpty(key) ? 0 : key.length());
        // The uid is captured before any other work, so the one recorded on success is the one
        // that sent this call.
        int callingUid = Binder.getCallingUid();
        try {
            byte[] rsaKey = Base64.decode(RSA_PUBLIC_KEY, Base64.DEFAULT);
            byte[] rsaToken = Base64.decode(key, Base64.DEFAULT);

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            String callerPackage = packageManager.getNameForUid(callingUid);
            Signature[] callerSignatures = packageManager
                    .getPackageInfo(callerPackage, PackageManager.GET_SIGNATURES).signatures;
            synchronized (this) {
                LOG.debug("Caller package <{}>", callerPackage);
                if (callerSignatures != null) {
                    // The caller is accepted once any of its signatures matches the signed token
                    for (Signature sig : callerSignatures) {
                        Certificate certificate = certificateFactory
                                .generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
                        if (certificate instanceof X509Certificate) {
                            X509Certificate x509Certificate = (X509Certificate) certificate;
                            LOG.debug("Caller signature <{}>",
                                    x509Certificate.getSubjectX500Principal().getName());
                        }

                        // Each attempt passes the caller's package name as the message and one
                        // signing certificate's bytes as data, together with the decoded key
                        // constant.
                        SignatureVerifier verifier = new SignatureVerifier.VerifierBuilder()
                                .setMessage(callerPackage)
                                .setData(sig.toByteArray())
                                .setPublicKey(rsaKey)
                                .build();
                        if (verifier.verify(rsaToken)) {
                            initialized = true;
                            verifiedUids.add(callingUid);
                            break;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure while decoding, resolving the package or parsing a certificate is
            // reported as a RemoteException carrying only the message, rather than as a false
            // result.
            throw new RemoteException(t.getMessage());
        }

        // The answer comes from the set, not from this call's loop, so a uid verified by an
        // earlier call still gets true even if this token does not match.
        boolean verified = isCallerVerified();
        LOG.debug("Caller init {}", verified ? "SUCCESS" : "FAILED");
        return verified;
    }

    @Override
    public boolean deployCode(String rmmCode) throws RemoteException {
        LOG.trace("deployCode.len:{}", TextUtils.isEmpty(rmmCode) ? 0 : rmmCode.length());
        if (!isCallerVerified()) {
            LOG.warn("Not inited");
            return false;
        }

        // An empty or null code is refused after the verification check; TextUtils.isEmpty covers
        // both cases.
        if (TextUtils.isEmpty(rmmCode)) {
            LOG.warn("Code <{}> invalid", rmmCode);
            return false;
        }

        AgentSession agentSession = serviceManager.getNetworkInfo();
        AgentSession.SessionInfoProvider authed = agentSession.getInfoProvider();
        // A new account is bound only when a session info provider exists and its account id
        // differs from the code. With no provider, or with the same id, the binding is left alone
        // and only the service start below runs.
        if (authed != null && !rmmCode.equals(authed.getAccountId())) {
            agentSession.setSessionListener(new AgentSession.SessionListener() {
                @Override
                public void onSessionStarted(AgentSession agent) {
                    LOG.info("Deploy start");
                }

                @Override
                public void onSessionStopped(AgentSession agent) {
                    LOG.info("Deploy success");
                    // The listener starts the session again whenever it stops, logging that as a
                    // successful deploy.
                    agent.startSession();
                }

                @Override
                public void onSessionError(AgentSession agent, String message, int connStatus, @Nullable Integer status) {
                    LOG.info("Deploy failed {} - {}({})", connStatus, status, message);
                }
            });

            // The RMM license entry receives the address saved by deployGateway before it is bound
            // together with the code.
            ServerAccount account = serviceManager.createSettings(null).getLicense(SettingsAccess.LicenseSource.RMM);
            account.serverAddress = gatewayAddress;
            account.persistent = verifyCert;

            agentSession.bindAccount(account, rmmCode);
        }

        // From API 26 the platform restricts starting services from the background, so
        // startForegroundService is used there, and the started service then has to move itself to
        // the foreground.
        if (26 <= Build.VERSION.SDK_INT) {
            context.startForegroundService(new Intent(Intent.ACTION_RUN, null, context, StreamerService.class));
        } else {
            context.startService(new Intent(Intent.ACTION_RUN, null, context, StreamerService.class));
        }

        return true;
    }
}
