/*
 * Persists a server account in the app's shared preferences and restores it. The password, session
 * token and three key slots are encrypted with ciphers built once from the CipherProvider.
 * getAccount resolves an account in a fixed order: an externally provisioned config, then the
 * stored account, then a default built from current settings. AuthHashes are refreshed with the
 * user security code whenever an account is loaded or saved. The remaining methods classify an
 * account against preference flags or push the account's choices back into settings and the relay
 * manager.
 */
package com.galsario.streamer.preference;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.StreamerConfigLoader;
import com.galsario.streamer.StreamerNotifier;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.crypto.CipherProvider;
import com.galsario.streamer.crypto.CipherUtils;
import com.galsario.streamer.utils.AuthHashes;
import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.streamer.utils.PreferenceEnums;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountStore {
    private static final String accountUsernameKey = "KEY_ACCOUNT_USERNAME";
    private static final String accountPasswordKey = "KEY_ACCOUNT_PASSWORD";
    private static final String accountAddressKey = "KEY_ACCOUNT_ADDRESS";
    private static final String accountTypeKey = "KEY_ACCOUNT_TYPE";

    private static final String accountLoginTokenKey = "KEY_ACCOUNT_LOGIN_TOKEN";

    private static final String tokenHelloSpidKey = "KEY_TOKEN_HELLO_SPID";
    private static final String tokenAuthPwdKey = "KEY_TOKEN_AUTH_PWD";
    private static final String tokenAuthPwdScKey = "KEY_TOKEN_AUTH_PWD_SC";

    private static final Logger log = LoggerFactory.getLogger("ST-Streamer");

    private final StreamerApp app;
    private final StreamerPreferences settings;
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;

    /**
     * If either cipher fails to build, both end up null: the catch nulls encryptCipher, and
     * decryptCipher keeps its initial null because its assignment never completes. The helpers
     * below wrap every cipher call in a try block, so failures become null values instead of
     * exceptions.
     */
    public AccountStore(StreamerApp app, CipherProvider cipherProvider) {
        this.app = app;
        settings = app.getPreferences();

        // Locals are needed because the final fields may be assigned only once, after the try
        // block has settled both values.
        Cipher encryptCipher;
        Cipher decryptCipher = null;
        try {
            encryptCipher = cipherProvider.createEncryptCipher();
            decryptCipher = cipherProvider.createDecryptCipher();
        } catch (Exception e) {
            log.error("unable to create ciphers", e);
            encryptCipher = null;
        }

        this.encryptCipher = encryptCipher;
        this.decryptCipher = decryptCipher;
    }

    @NonNull
    private ServerAccount createDefaultAccount() {
        // The default account carries no credentials. In center mode it is an ON_PREMISES account
        // at the configured API address. Otherwise it is a HOSTED account at the API URL, with the
        // dev backend URL attached.
        return settings.isCenterMode()
                ? new ServerAccount.Builder()
                .setServerAddress(settings.getApiAddr())
                .setType(ServerAccount.ServerType.ON_PREMISES)
                .build()
                : new ServerAccount.Builder()
                .setServerAddress(settings.getApiUrl())
                .setDevBackendUrl(settings.getDevBackendUrl())
                .setType(ServerAccount.ServerType.HOSTED)
                .build();
    }

    /**
     * Returns null when the loader is unsupported, when there is no config, or when the built
     * account lacks required fields. The notifier mode and the serial override are applied before
     * that last check, so they take effect even for a rejected config. Such accounts are
     * read-only, and they are persistent only when config.verify is false.
     */
    private ServerAccount loadExternalAccount() {
        if (!StreamerConfigLoader.isSupported()) {
            return null;
        }
        StreamerConfigLoader.Config config = new StreamerConfigLoader().loadConfig(app);
        if (config == null) {
            return null;
        }
        StreamerNotifier.setLiteMode(config.liteNotify);
        // The order matters: the serial is saved, installed as the DeviceInfo override, and only
        // then is the device hash recomputed for the relay manager.
        if (!TextUtils.isEmpty(config.serialNo)) {
            settings.setZebraSerialNumber(config.serialNo);
            DeviceInfo.setOverrideSerial(config.serialNo);
            app.getRelayManager().setDeviceId(DeviceInfo.getDeviceHash(app));
        }
        ServerAccount account = new ServerAccount.Builder()
                .setUserName(config.username)
                .setPassword(config.password)
                .setServerAddress(config.address)
                .setPersistent(!config.verify)
                .setType(ServerAccount.ServerType.ON_PREMISES)
                .setAccessMode(ServerAccount.AccessMode.RO)
                .build();
        if (!account.hasRequiredFields()) {
            log.error("incomplete account config");
            return null;
        }
        return account;
    }

    /**
     * A missing key passes null to decryptString. Any exception, including one caused by a null
     * cipher, yields null, so an unreadable secret looks the same as an absent one.
     */
    private String readEncryptedString(SharedPreferences prefs, String key) {
        String raw = prefs.getString(key, null);
        String text;
        try {
            text = CipherUtils.decryptString(decryptCipher, raw);
        } catch (Exception e) {
            text = null;
        }
        return text;
    }

    /**
     * The slot is always overwritten, so a missing or undecryptable token clears
     * account.keys[tokenIndex] to null rather than keeping its previous value.
     */
    private void readEncryptedToken(SharedPreferences prefs, ServerAccount account, int tokenIndex, String token_key) {
        byte[] key = null;
        try {
            String value = prefs.getString(token_key, null);
            key = CipherUtils.decryptBytes(decryptCipher, value);
        } catch (Exception ignored) {
        }
        account.keys[tokenIndex] = key;
    }

    /**
     * A null string, or an encryption failure, writes null. SharedPreferences treats that as
     * removing the key, so a failed encryption erases the previously stored secret.
     */
    private void putEncryptedString(SharedPreferences.Editor editor, String key, String str) {
        String encrypted = null;
        try {
            if (str != null) {
                encrypted = CipherUtils.encryptString(encryptCipher, str);
            }
        } catch (Exception e) {
            log.error("unable to encrypt the secret", e);
        }
        editor.putString(key, encrypted);
    }

    /**
     * Unlike putEncryptedString, an empty slot returns without touching the editor, so a
     * previously stored token survives. An encryption failure still writes null and removes it.
     */
    private void putEncryptedToken(SharedPreferences.Editor editor, ServerAccount account, int tokenIndex, String tokenKey) {
        byte[] tokenValue = account.getKey(tokenIndex);
        if (tokenValue == null) return;
        String encrypted = null;
        try {
            encrypted = CipherUtils.encryptBytes(encryptCipher, tokenValue);
        } catch (Exception e) {
            log.error("unable to encrypt token", e);
        }
        editor.putString(tokenKey, encrypted);
    }

    /**
     * Removes only the secrets (password, session token and the three key slots). Username,
     * address and type stay, so the account's identity remains stored.
     */
    public void clearAccount() {
        synchronized (this) {
            settings.getSharedPreferences()
                    .edit()
                    .putString(accountPasswordKey, null)
                    .putString(accountLoginTokenKey, null)
                    .putString(tokenHelloSpidKey, null)
                    .putString(tokenAuthPwdKey, null)
                    .putString(tokenAuthPwdScKey, null)
                    .apply();
        }
    }

    @androidx.annotation.NonNull
    public ServerAccount getAccount() {
        // Never returns null. It tries the external config, then the stored account (neither
        // allowed to fall back to a default), and finally builds a read-write default.
        ServerAccount account = getStoredAccount(false);
        if (account == null) {
            account = getAccountOrDefault(false);

            if (account == null) {
                account = createDefaultAccount();
                account.accessMode = ServerAccount.AccessMode.RW;
            }
        }
        return account;
    }

    @androidx.annotation.Nullable
    public ServerAccount getStoredAccount(boolean allowDefault) {
        ServerAccount account;
        account = loadExternalAccount();
        if (account != null) {
            AuthHashes.updateHashes(account, settings.getUserSecurityCode());
        } else if (allowDefault) {
            account = createDefaultAccount();
            account.accessMode = ServerAccount.AccessMode.RO;
        }
        return account;
    }

    /**
     * Reads the account from preferences. The fallback default here is read-write, unlike the
     * read-only default in getStoredAccount.
     */
    public ServerAccount getAccountOrDefault(boolean allowDefault) {
        ServerAccount account;
        account = loadStoredAccount();
        if (account != null) {
            AuthHashes.updateHashes(account, settings.getUserSecurityCode());
        } else if (allowDefault) {
            account = createDefaultAccount();
            account.accessMode = ServerAccount.AccessMode.RW;
        }
        return account;
    }

    /**
     * Without a remembered password, an account is valid only if it holds all keys. With one, the
     * required fields are enough.
     */
    public boolean isAccountValid(ServerAccount account) {
        if (!settings.isRememberPassword()) {
            return account.hasAllKeys();
        } else {
            return account.hasRequiredFields();
        }
    }

    /**
     * Anything other than ON_PREMISES counts as hosted. The type must be non-null, because
     * switching on a null enum throws NullPointerException.
     */
    public boolean isHosted(ServerAccount account) {
        switch (account.type) {
            case ON_PREMISES:
                return false;
            default:
                return true;
        }
    }

    public boolean isAccountOwner(ServerAccount account) {
        if (settings.isDebugTrustAll()) {
            return true;
        } else if (account.persistent) {
            return true;
        } else if (TextUtils.isEmpty(account.serverAddress)) {
            return false;
        } else {
            return account.serverAddress.equals(settings.getIgnoreCertificateUrl());
        }
    }

    @VisibleForTesting
    public ServerAccount loadStoredAccount() {
        final SharedPreferences prefs = settings.getSharedPreferences();
        String user = prefs.getString(accountUsernameKey, null);
        ServerAccount.ServerType type = PreferenceEnums.getEnumOrDefault(prefs, accountTypeKey, ServerAccount.ServerType.class, null);
        String pass = readEncryptedString(prefs, accountPasswordKey);
        ServerAccount account = new ServerAccount.Builder()
                .setUserName(user)
                .setPassword(pass)
                .setServerAddress(settings.isCenterMode() ? prefs.getString(accountAddressKey, null) : settings.getApiUrl())
                .setDevBackendUrl(settings.isCenterMode() ? null : settings.getDevBackendUrl())
                .setType(type)
                .setAccessMode(ServerAccount.AccessMode.RW)
                .build();
        account.sessionToken = readEncryptedString(prefs, accountLoginTokenKey);
        // Slot indices 0, 1 and 2 must match the same keys used in saveAccountToPrefs.
        readEncryptedToken(prefs, account, 0, tokenHelloSpidKey);
        readEncryptedToken(prefs, account, 1, tokenAuthPwdKey);
        readEncryptedToken(prefs, account, 2, tokenAuthPwdScKey);
        account.clearInvalidFields();
        if (account.isIncomplete()) {
            return null;
        }
        return account;
    }

    /**
     * The relay manager always receives the flag. Activating with a null account leaves the
     * recorded URL unchanged, while deactivating always clears it, which affects isAccountOwner.
     */
    public void setAccountActive(ServerAccount account, boolean active) {
        app.getRelayManager().setActive(active);
        if (active) {
            if (account != null) {
                settings.setIgnoreCertificateUrl(account.serverAddress);
            }
        } else {
            settings.setIgnoreCertificateUrl(null);
        }
    }

    /**
     * The password is persisted only when remember-password is enabled.
     */
    public void saveAccount(ServerAccount info) {
        saveAccountToPrefs(info, settings.isRememberPassword());
    }

    @VisibleForTesting
    public void saveAccountToPrefs(ServerAccount account, boolean rememberPassword) {
        AuthHashes.updateHashes(account, settings.getUserSecurityCode());

        SharedPreferences.Editor editor = settings.getSharedPreferences().edit();
        editor.putString(accountUsernameKey, account.userName);
        editor.putString(accountAddressKey, account.serverAddress);
        // The type must be non-null. Its name() is what loadStoredAccount later parses back into
        // the enum.
        editor.putString(accountTypeKey, account.type.name());
        putEncryptedToken(editor, account, 0, tokenHelloSpidKey);
        putEncryptedToken(editor, account, 1, tokenAuthPwdKey);
        putEncryptedToken(editor, account, 2, tokenAuthPwdScKey);

        putEncryptedString(editor, accountLoginTokenKey, account.sessionToken);
        if (rememberPassword) {
            putEncryptedString(editor, accountPasswordKey, account.password);
        } else {
            putEncryptedString(editor, accountPasswordKey, null);
        }
        editor.apply();
        log.trace("account:{}", account.toString());
        // Once saved, the in-memory account becomes read-write, even if it started as a read-only
        // external account.
        account.accessMode = ServerAccount.AccessMode.RW;
    }

    public void applyServerType(ServerAccount account) {
        // ON_PREMISES records the address as the API address and turns center mode on, which
        // changes what createDefaultAccount and loadStoredAccount use. HOSTED only turns center
        // mode off and leaves the stored API address as it is.
        switch (account.type) {
            case ON_PREMISES:
                settings.setApiAddr(account.serverAddress);
                settings.setCenterMode(true);
                break;
            case HOSTED:
                settings.setCenterMode(false);
                break;
        }
    }

}
