package com.galsario.streamer.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Asks Zebra's EMDK for access to the OEM serial number. Stand-in: the EMDK SDK is not part of
 * this build, so no grant arrives and the callback is never called; init() fails where the EMDK
 * service is not installed.
 */
public class EmdkSerialPermissionHelper {
    private static final String EMDK_SERVICE_PACKAGE = "com.symbol.emdk.emdkservice";

    public interface PermissionCallback {
        void onPermissionGranted();
    }

    private final Context context;
    private PermissionCallback callback;

    public EmdkSerialPermissionHelper(Context context) {
        this.context = context;
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    public void init() throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(EMDK_SERVICE_PACKAGE, 0);
    }
}
