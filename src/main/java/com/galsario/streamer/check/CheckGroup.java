/*
 * Tracks whether all items in a group are enabled. It keeps one bit per item and tells a single
 * group listener only when that all-enabled state flips. Items join through add and report later
 * changes through update.
 */
package com.galsario.streamer.check;

import java.util.ArrayList;
import java.util.BitSet;

public class CheckGroup {
    public interface GroupItem<V> {
        boolean isEnabled();
        void attach(CheckGroup group, int index);
        void setListener(StateListener<V> listener);
        int getIndex();
        V getValue();
    }

    public interface StateListener<V> {
        void onStateChanged(CheckGroup group, GroupItem<V> gi,  boolean enabled);
    }

    private final BitSet                    states  = new BitSet();
    private final ArrayList<GroupItem<?>>   items   = new ArrayList<>();
    private StateListener<?>  listener;

    public void add(GroupItem<?> item) {
        items.add(item);
        // The index is read after the add, so the first item gets 1 and the third gets 3, and bit
        // 0 is never set.
        int index = items.size();;
        item.attach(this, index);
        states.set(index, item.isEnabled());
    }

    // complete when every added item is enabled
    public boolean isComplete() {
        // An empty group counts as complete, because zero set bits equals zero items.
        return states.cardinality() == items.size();
    }

    public void update(GroupItem<?> item, boolean enabled) {
        final boolean oldState = isComplete();
        states.set(item.getIndex(), enabled);
        final boolean newState = isComplete();
        if (newState != oldState) {
            if (listener != null) {
                // The group listener receives null in place of an item.
                listener.onStateChanged(this, null, newState);
            }
        }

    }

    public void setListener(StateListener<?> listener) {
        this.listener = listener;
    }
}
