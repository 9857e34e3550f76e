package com.galsario.streamer.platform;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A provider that works through a service of another package: start() binds the first service
 * that answers the provider's bind intents, and the manager picks again whenever it connects or
 * goes away.
 */
public abstract class ServiceBindingProvider extends DeviceProvider {
    private static final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    protected final Context context;
    protected final Handler handler;
    protected final ProviderManager providerManager;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder binder) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!acceptBinder(binder)) {
                        logger.warn("{} refused the binder of {}", getName(), name);
                        unbind();
                    }
                    providerManager.requestRefresh();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            lost();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            lost();
        }
    };

    protected ServiceBindingProvider(Context context, Handler handler, ProviderManager providerManager) {
        this.context = context;
        this.handler = handler;
        this.providerManager = providerManager;
    }

    /** The intents of the services this provider can bind, explicit, best first. */
    @NonNull
    protected abstract Intent[] getBindIntents();

    /** Takes the bound service's binder; false when it can't be used. */
    protected abstract boolean acceptBinder(@NonNull IBinder binder);

    /** Forgets what the bound service gave. */
    protected abstract void clearState();

    /** The services that answer the intent, as explicit intents. */
    @NonNull
    protected Intent[] queryBindIntents(Intent intent) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
        Intent[] result = new Intent[services.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Intent(intent).setComponent(new ComponentName(
                    services.get(i).serviceInfo.packageName, services.get(i).serviceInfo.name));
        }
        return result;
    }

    @Override
    public void start() {
        Intent[] intents = getBindIntents();
        if (intents.length == 0) {
            logger.info("{}: no service to bind", getName());
            return;
        }
        bound = context.bindService(intents[0], connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void stop() {
        unbind();
        clearState();
    }

    private void unbind() {
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
    }

    private void lost() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                clearState();
                providerManager.requestRefresh();
            }
        });
    }
}
