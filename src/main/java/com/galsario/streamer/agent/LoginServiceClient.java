/*
 * Binds to StreamerService with the login action on construction, then caches the returned
 * LoginBinder and its controller. A login or context set before binding completes is kept and
 * replayed in onServiceConnected. Retry, clear, stop and reset calls made while unbound are only
 * logged and dropped. Binder state changes are posted to the thread that built the client and
 * delivered to the abstract onStateChanged. Subclasses overriding onControllerBound or
 * onControllerUnbound must call super, or the state listener is never registered or removed.
 */
package com.galsario.streamer.agent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.UiThread;

import com.galsario.streamer.BraravikContextWrapper;
import com.galsario.streamer.StreamerService;
import com.galsario.streamer.account.ServerAccount;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client that binds to the login service of {@link StreamerService}.
 */
public abstract class LoginServiceClient {

    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    private final Context appContext;
    private final Handler mainHandler;
    private final ServiceLink connection = new ServiceLink();
    private LoginBinder loginService;
    private LoginController controller;
    private ServerAccount pendingLogin;
    private BraravikContextWrapper pendingContext;

    public LoginServiceClient(Context context) {
        logger.trace("");
        appContext = context;
        // Uses the constructing thread's looper, so that thread must have one. onStateChanged
        // always runs there.
        this.mainHandler = new Handler(Looper.myLooper());
        context.bindService(new Intent(context, StreamerService.class).setAction("ACTION_BIND_LOGIN_SERVICE"),
        		connection, Context.BIND_AUTO_CREATE);
    }

    private final class ServiceLink implements ServiceConnection, LoginBinder.StateListener {

        private void registerListener(LoginBinder service) {
            logger.trace("");
            if (null != service) {
                service.addStateListener(this);
            }
        }

        private void unregisterListener(LoginBinder service) {
            logger.trace("");
            if (null != service) {
                service.removeStateListener(this);
            }
        }

        @Override
        public void onStateChanged(final AgentAuthResult state) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoginServiceClient.this.onStateChanged(state);
                }
            });
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logger.trace("");
            // The cast works only when the bind returns the LoginBinder object itself, as happens
            // in the same process.
            loginService = (LoginBinder) service;
            controller = loginService.getController();
            onControllerBound(controller);
            // The pending context is applied before the pending login, so the login uses the new
            // context.
            if (pendingContext != null) {
                setBraravikContext(pendingContext);
            }
            if (pendingLogin != null) {
                login(pendingLogin);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.trace("");
            // Unregisters while loginService is still set, because unregisterListener needs it.
            onControllerUnbound(controller);
            loginService = null;
            controller = null;
        }
    }

    public final void release() {
        logger.trace("");
        try {
            // unbindService does not call onServiceDisconnected, so the listener is removed and
            // the fields are cleared here. The exception caught is the one raised when the client
            // is not bound.
            onControllerUnbound(controller);
            appContext.unbindService(connection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        loginService = null;
        controller = null;
    }

    public LoginController getController() {
        return controller;
    }

    public final boolean isBound() {
        return loginService != null;
    }

    /**
     * Returns false before binding, as isLoginBusy does.
     */
    public final boolean isLoginReady() {
        LoginController controller = this.controller;
        if (controller != null) {
            return controller.isExecutorReady();
        }
        logger.warn("service haven't bind yet");
        return false;
    }

    public final boolean isLoginBusy() {
        LoginController controller = this.controller;
        if (controller != null) {
            return controller.isLoginBusy();
        }
        logger.warn("service haven't bind yet");
        return false;
    }

    public @UiThread abstract void onStateChanged(AgentAuthResult state);

    public void onControllerBound(LoginController controller) {
        logger.trace("");
        connection.registerListener(loginService);
    }

    public void onControllerUnbound(LoginController controller) {
        logger.trace("");
        connection.unregisterListener(loginService);
    }

    public final void resetLoginRetry() {
        LoginController controller = this.controller;
        if (controller != null) {
            controller.resetLoginRetry();
        } else {
            logger.warn("pending reset login retry, because service haven't bind yet");
        }
    }

    public final void setBraravikContext(BraravikContextWrapper input) {
        // Only the latest value is kept. It is cleared once delivered, so a later bind does not
        // apply it twice.
        pendingContext = input;
        LoginController controller = this.controller;
        if (controller != null) {
            controller.updateBraravikContext(input);
            pendingContext = null;
        } else {
            logger.warn("pending setBraravikContext, because service haven't bind yet");
        }
    }

    public final void login(ServerAccount authAccount) {
        // Kept until delivered. Only the last account given before binding is sent in
        // onServiceConnected.
        pendingLogin = authAccount;
        LoginController controller = this.controller;
        if (controller != null) {
            controller.requestLogin(authAccount);
            pendingLogin = null;
        } else {
            logger.warn("pending login, because service haven't bind yet");
        }
    }

    public final void retryLogin(boolean delay) {
        LoginController controller = this.controller;
        if (controller != null) {
            // While unbound, the retry is dropped rather than kept for later.
            controller.scheduleLoginRetry(delay);
        } else {
            logger.warn("pending login retry, because service haven't bind yet");
        }
    }

    public final void clearLogin() {
        LoginController controller = this.controller;
        if (controller != null) {
            controller.clearPendingLogin();
        } else {
            logger.warn("pending login, because service haven't bind yet");
        }
    }

    public final void stopLoginRetry() {
        LoginController controller = this.controller;
        if (controller != null) {
            controller.stopLoginRetry();
        } else {
            logger.warn("pending stop login retry, because service haven't bind yet");
        }
    }
}
