/*
 * Bound service that gives the system account manager the binder of the application's account
 * authenticator.
 */
package com.galsario.streamer.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class AuthenticatorService extends Service {

    private GalsarioAuthenticator authenticator;

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast requires the Application to implement AuthenticatorProvider; onBind reads this
        // field, so it relies on onCreate having run first.
        authenticator = ((AuthenticatorProvider) getApplication()).getAuthenticator();
    }
}
