package com.galsario.streamer.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.account.RoAccount;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.preference.AccountStore;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.utils.AuthHashes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes through the application's StreamerPreferences and AccountStore. The context's
 * application must be a StreamerApp, or the casts throw ClassCastException.
 */
public class PreferenceSettings implements SettingsAccess {

    private final Logger log = LoggerFactory.getLogger(AccountStore.class);

    private final StreamerApp app;
    private final StreamerPreferences preferences;
    private final AccountStore licenses;
    /**
     * Kept as a field because SharedPreferences holds change listeners only weakly. This reference
     * keeps the listener reachable until unregisterListener.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener;

    public PreferenceSettings(
            Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {

        app = (StreamerApp)context.getApplicationContext();

        preferences = ((StreamerApp)context.getApplicationContext()).getPreferences();
        licenses = ((StreamerApp)context.getApplicationContext()).getPreferenceStore();

        this.listener = listener;
        // A null listener is allowed and registers nothing. unregisterListener then does nothing
        // either.
        if (listener != null) {
            SharedPreferences preferences = this.preferences.getSharedPreferences();
            preferences.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isRestricted() {
        return false;
    }

    @Override
    public String getAccountName() {
        return preferences.getDeviceName();
    }

    @Override
    public String getHostName() {
        return preferences.getUserSecurityCode();
    }

    @Override
    public void setServerAddress(String serverAddress) {
        preferences.setZebraSerialNumber(serverAddress);
    }

    @Override
    public String getAddonPackage() {
        // API 24 (N) and above get the knox add-on package; older releases get the legacy one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                "com.galsario.streamer.addon.knox" :
                "com.galsario.streamer.addon.knox.legacy";
    }

    @Override
    public void clearSession() {
        // Clears the stored account and marks broadcasting inactive in the app.
        log.trace("");
        licenses.clearAccount();
        app.setBroadcastActive(false);
    }

    @Override
    public AccountType getAccountType() {
        // Compatible mode reports GOOGLE; everything else reports DEFAULT.
        return
                preferences.isCompatibleMode() ?
                        AccountType.GOOGLE : AccountType.DEFAULT;
    }

    @Override
    public void unregisterListener() {
        if (listener != null) {
            preferences
                    .getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    @Override
    public boolean isAutoStart() {
        return preferences.isTouchEmulation();
    }

    @Override
    public boolean isPermissionGranted() {
        return preferences.isUserSecuritySpid();
    }

    @Override
    public boolean isLicenseValid(ServerAccount serverAccount) {
        return licenses.isAccountOwner(serverAccount);
    }

    @Override
    public int getPort() {
        return preferences.getVideoQuality();
    }

    @Override
    public ServerAccount getLicense(LicenseSource source) {
        ServerAccount serverAccount;

        // USER and CONF pass false to the account store. DEFAULT breaks out to getAccount below.
        switch(source) {
            case USER:
                return licenses.getAccountOrDefault(false);

            case CONF:
                return licenses.getStoredAccount(false);

            // MDM and RMM get a fresh HOSTED, read-only account on every call, built from values
            // held in preferences. It is an RoAccount, which a team login carries its team in.
            case MDM:
            case RMM:
                // From hard-coded
                serverAccount = new RoAccount.Builder(new ServerAccount.Builder()
                        .setUserName("zero@vendor.example")
                        .setPassword("MVeciveddeviceVM")
                        .setServerAddress(preferences.getApiUrl())
                        .setDevBackendUrl(preferences.getDevBackendUrl())
                        .setType(ServerAccount.ServerType.HOSTED)
                        .setAccessMode(ServerAccount.AccessMode.RO).build()).build();

                // Hashes are recomputed on each call because the account is rebuilt each time.
                AuthHashes.updateHashes(serverAccount, null);
                return serverAccount;

            default:
                break;
        }

        return licenses.getAccount();
    }

    @Override
    public String getDeviceUuid() {
        return preferences.getZebraSerialNumber();
    }

    @Override
    public boolean isPasswordSet() {
        return preferences.isAudioRedirection();
    }

    @Override
    public boolean isHostEnabled() {
        return preferences.isDebugUsePlatformService();
    }

    @Override
    public long getLastLoginTime() {
        return preferences.getSessionIdleTimeout();
    }

    @Override
    public boolean isSecure() {
        return preferences.isDisableScreenDim();
    }

    @Override
    public Point getResolution() {
        return preferences.getVideoResolutionSize();
    }

    @Override
    public boolean isRelayEnabled() {
        return preferences.isDebugUseMediaProjection();
    }

    @Override
    public void setNickname(String nickname) {
        preferences.setDeviceName(nickname);
    }
}
