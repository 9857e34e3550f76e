/*
 * Holds one policy setting: which policy it is (the store field), its current value, and the
 * access level at which it is exposed. The policy type is fixed by the constructor because it has
 * no setter, while the value and the level can be changed later.
 */
package com.galsario.streamer.preference;

public class AccessState {
    public enum ToggleState {
        DISABLED,
        ENABLED,
    }

    public enum PermissionMode {
        OFF,
        REJECT,
        ALLOW,
    }

    public enum AccessLevel {
        HIDDEN,
        RO,
        RW,
    }

    public enum PolicyType {
        POLICY_DEVICE_NAMING,
        POLICY_AUTO_START,
        POLICY_REQUEST_PERMISSION,
        POLICY_GROUPING,
        POLICY_SESSION_IDLE,
        POLICY_LOCK_SETTINGS,
    }

    private PolicyType store;
    /**
     * Untyped, so a reader must cast it to whatever type was stored for this policy.
     */
    private Object value;
    private AccessLevel level;

    public AccessState(PolicyType store, Object value, AccessLevel level) {
        this.store = store;
        this.value = value;
        this.level = level;
    }

    public AccessLevel getLevel() {
        return level;
    }

    public PolicyType getStore() {
        return store;
    }

    public Object getValue() {
        return value;
    }

    public void setLevel(AccessLevel level) {
        this.level = level;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
