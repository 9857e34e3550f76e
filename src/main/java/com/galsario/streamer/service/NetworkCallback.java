package com.galsario.streamer.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;

/**
 * Tells the service, on its handler, when the device's network changes or goes away.
 */
public abstract class NetworkCallback {
    private ConnectivityManager.NetworkCallback callback;

    protected abstract void onNetworkChanged(Context context, NetworkInfo info);

    protected abstract void onNetworkLost(Context context);

    public void start(final Context context, final Handler handler) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                handler.post(() -> onNetworkChanged(context, manager.getActiveNetworkInfo()));
            }

            @Override
            public void onLost(Network network) {
                handler.post(() -> {
                    NetworkInfo active = manager.getActiveNetworkInfo();
                    if (active != null && active.isConnected()) {
                        onNetworkChanged(context, active);
                    } else {
                        onNetworkLost(context);
                    }
                });
            }
        };
        manager.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
    }

    public void stop(Context context) {
        if (callback != null) {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(callback);
            callback = null;
        }
    }
}
