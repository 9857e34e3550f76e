/*
 * Base for a group member whose enabled state a subclass recomputes from some input R through
 * evaluate. The item caches the result and passes each change both to its own listener and to the
 * CheckGroup it was attached to. attach must run before getIndex or group updates give meaningful
 * values.
 */
package com.galsario.streamer.check;

public abstract class CheckItem<V, R> implements CheckGroup.GroupItem<V> {
    private V                               value;
    private boolean                         enabled;
    private CheckGroup                      group;
    private int                             index;
    private CheckGroup.StateListener<V>    listener;

    public CheckItem(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void attach(CheckGroup group, int index) {
        this.group = group;
        this.index = index;
    }

    @Override
    public void setListener(CheckGroup.StateListener<V> listener) {
        this.listener = listener;
        if (listener != null) {
            // The new listener is called at once with the current state, so it starts in sync. The
            // group passed is null if attach has not run yet.
            listener.onStateChanged(this.group, this, isEnabled());
        }
    }

    protected void notifyListener(boolean enabled) {
        if (listener != null) {
            listener.onStateChanged(this.group, this, enabled);
        }
    }

    protected void refresh(R what) {
        final boolean oldState = isEnabled();
        final boolean newState = evaluate(what);
        enabled = newState;
        // Only a real change is reported: first to the item's listener, then to the group, which
        // may in turn fire its own listener. An item that was never attached skips the group step.
        if (newState != oldState) {
            notifyListener(newState);
            if (group != null) {
                group.update(this, enabled);
            }
        }
    }

    protected void setValue(V value) {
        this.value = value;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public V getValue() {
        return value;
    }

    protected abstract boolean evaluate(R what);
}
