package com.galsario.streamer.service;

import android.graphics.Point;

import com.galsario.streamer.account.ServerAccount;

/**
 * Settings the streamer service needs. PreferenceSettings backs it with the app's shared
 * preferences and account store.
 */
public interface SettingsAccess {
    boolean isRestricted();
    String getAccountName();
    String getHostName();
    void setServerAddress(String serverAddress);
    String getAddonPackage();
    void clearSession();
    AccountType getAccountType();
    void unregisterListener();
    boolean isAutoStart();
    boolean isPermissionGranted();
    boolean isLicenseValid(final ServerAccount serverAccount);
    int getPort();
    @androidx.annotation.NonNull
    ServerAccount getLicense(LicenseSource source);
    boolean isSupported();
    boolean isRelayEnabled();
    String getDeviceUuid();
    boolean isPasswordSet();
    boolean isHostEnabled();
    long getLastLoginTime();
    boolean isSecure();
    Point getResolution();
    void setNickname(String nickname);

    /**
     * PreferenceSettings reads USER and CONF from the account store and builds MDM and RMM
     * accounts itself. Any other source gets the stored account.
     */
    enum LicenseSource {
        DEFAULT,
        USER,
        CONF,
        MDM,
        RMM
    }

    enum AccountType {
        DEFAULT,
        GOOGLE
    }
}
