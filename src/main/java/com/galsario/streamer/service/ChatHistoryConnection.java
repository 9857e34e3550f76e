package com.galsario.streamer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.galsario.streamer.StreamerService;

/**
 * Binds to StreamerService on construction. Until onServiceConnected arrives, only getCount and
 * isServiceReady are usable.
 */
public class ChatHistoryConnection implements ServiceConnection {
    private ChatHistoryBinder service;

    private final Context context;

    public ChatHistoryConnection(Context context) {
        this.context = context;
        context.bindService(createBindIntent(context), this, Context.BIND_AUTO_CREATE);
    }

    public static Intent createBindIntent(Context context) {
        final Intent intent = new Intent(context, StreamerService.class);
        intent.setAction("ACTION_BIND_CHAT_HISTORY");
        return intent;
    }

    /**
     * Called by the binder after each remote chat entry is added.
     */
    void onBinderAttached(ChatHistoryBinder binder) {
        onBindReady();
    }

    public ChatHistoryBinder.ChatEntry getEntry(int index) {
        return service.getEntry(index);
    }

    protected void onBindReady() {

    }

    protected void onConnectionChanged() {

    }

    public int getCount() {
        return service == null ? 0 : service.getCount();
    }

    public boolean isServiceReady() {
        return service == null ? false : service.isReady();
    }

    public void disconnect() {
        // Unbinding does not trigger onServiceDisconnected, so the binder reference stays set.
        context.unbindService(this);

        if (service != null) {
            service.removeListener(this);
        }
    }

    public void addLocalEntry(String text) {
        service.addLocalEntry(text);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast works only for a same-process binder, since a remote one arrives as a proxy.
        service = (ChatHistoryBinder) binder;
        service.setListener(this);
        onConnectionChanged();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
        onConnectionChanged();
    }
}
