package com.galsario.streamer.service;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.UiThread;

import com.galsario.streamer.session.ChatReceiver;
import com.galsario.streamer.session.MessageHandler;

import java.util.ArrayList;

/**
 * Chat history shared with ChatHistoryConnection through a local Binder. Remote messages are added
 * to the list on the handler's looper.
 */
public class ChatHistoryBinder extends Binder implements MessageHandler, Handler.Callback {
    private final ArrayList<ChatEntry> entries;
    private final Handler handler;
    private ChatHistoryConnection listener;
    private int nextId;

    public boolean isReady() {
        return false;
    }

    public void onAttached() {

    }

    public ChatHistoryBinder(Looper log) {
        entries = new ArrayList<>();
        nextId = 0;
        handler = new Handler(log, this);
    }

    /**
     * Ids grow by one per entry in creation order and clear does not reset them. Timestamps use
     * elapsedRealtime, not wall-clock time.
     */
    private synchronized ChatEntry createEntry(String msg) {
        final ChatEntry entry = new ChatEntry();
        entry.text = msg;
        entry.timestamp = SystemClock.elapsedRealtime();
        entry.id = nextId ++;

        return entry;
    }

    private void addEntry(ChatEntry entry) {
        entries.add(entry);

        if (listener != null) {
            // The listener is told after each remote entry so it can refresh.
            listener.onBinderAttached(this);
        }
    }

    @Override
    public void onMessage(ChatReceiver sender, String msg) {
        final ChatEntry entry = createEntry(msg);
        // The entry is created on the caller's thread but appended on the handler's looper.
        handler.obtainMessage(MSG_ADD_ENTRY, entry).sendToTarget();
    }

    /**
     * The index must be below getCount.
     */
    public ChatEntry getEntry(int index) {
        return entries.get(index);
    }

    @UiThread
    public int getCount() {
        return entries.size();
    }

    public void clear() {
        entries.clear();
    }

    private static final int MSG_ADD_ENTRY = 0;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ADD_ENTRY:
                addEntry((ChatEntry)msg.obj);
                break;
        }
        return false;
    }

    public void setListener(ChatHistoryConnection listener) {
        this.listener = listener;
    }

    public void addLocalEntry(String text) {
        final ChatEntry entry = createEntry(text);
        entry.local = true;
        // Local entries are appended on the calling thread and don't notify the listener.
        entries.add(entry);
    }

    public void removeListener(ChatHistoryConnection connection) {
        if (listener == connection) {
            listener = null;
        }
    }

    public static final class ChatEntry {
        public int id;
        public String text;
        public long timestamp;
        public boolean local;
    }
}
