/*
 * In-memory list of notification entries that tells its single listener after each add or
 * successful removal, and lets that listener pick the entry to show by highest priority. Ids are
 * not checked for uniqueness, so lookups and removal act on the first entry with a given id.
 */
package com.galsario.streamer.notify;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public class NotifyQueue {

    public interface Listener {
        void onChanged(NotifyQueue queue);
    }

    private final ArrayList<NotifyEntry> items = new ArrayList<>();

    private Listener listener;

    private void notifyListener(){
        // Reads the field once into a local so the null check and the call see the same listener.
        final Listener l= this.listener;
        if (l!=null)
            l.onChanged(this);
    }

    public void push(int id, int priority, @NonNull String text) {
        add(id, priority, text, null, null);
    }

    public void pushWithAction(int id, int priority, @NonNull String text, @NonNull Runnable action) {
        // No label is passed, so NotifyView falls back to its default action label.
        add(id, priority, text, action, null);
    }

    public void add(int id, int priority, @NonNull String text, @Nullable Runnable action, @Nullable String actionLabel) {
        this.items.add(new NotifyEntry(id, priority, text, actionLabel, action));
        notifyListener();
    }

    public int indexOfId(int id){
        for (int i=0, size=items.size(); i< size; i++){
            if (items.get(i).id == id)
                return i;
        }
        return -1;
    }

    public @Nullable NotifyEntry getHighestPriority() {
        if (items.isEmpty()) {
            return null;
        } else {
            NotifyEntry res = null;
            // Strict greater-than keeps the earliest entry among equal priorities; an entry whose
            // priority is -1 or lower is never chosen.
            int priority = -1;
            for (NotifyEntry ent : items) {
                if (ent.priority > priority) {
                    res = ent;
                    priority = ent.priority;
                }
            }
            return res;
        }
    }

    public boolean contains(int id) {
        return indexOfId(id)!=-1;
    }


    public void remove(int id) {
        final int index = indexOfId(id);
        if (index<0)
            return;

        items.remove(index);
        notifyListener();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
