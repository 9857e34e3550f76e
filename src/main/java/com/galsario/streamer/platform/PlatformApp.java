package com.galsario.streamer.platform;

import android.app.Application;
import android.os.PowerManager;
import android.util.Log;

import hidden.InputManagerProvider;
import hidden.hardware.input.InputManager;

public class PlatformApp extends Application {

    private final static String TAG = "PlatformApp";

    private PlatformImpl appComponents;

    @Override
    public void onCreate() {
        super.onCreate();

        // Throwable is caught, not just Exception, so linkage errors from the hidden input manager
        // classes also fall back to null. PlatformImpl then receives a null manager.
        InputManager mgr;
        try {
            mgr = InputManagerProvider.getInputManager();
        } catch (Throwable t) {
            Log.e(TAG, "unable to create InputManager");
            mgr = null;
        }
        PowerManager powerMgr = (PowerManager) getSystemService(POWER_SERVICE);
        appComponents = new PlatformImpl(mgr, powerMgr);
    }

    public PlatformImpl getPlatform() {
        return appComponents;
    }

}
