/*
 * Mutable holder for server login settings, session token and key material, with a nested Builder
 * that copies on build. Equality and hashing cover the type, the persistence flag and four
 * strings, and equals treats null and empty strings alike; the token, keys and access mode are
 * left out. Helper checks report whether required fields or all keys are present. clearSession and
 * clearInvalidFields drop secrets while keeping the server identity.
 */
package com.galsario.streamer.account;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.Arrays;

/**
 * Stores the account information.
 */
public class ServerAccount {

    @Nullable
    public String userName;

    @Nullable
    public String devBackendUrl;

    @Nullable
    public String password;

    @Nullable
    public String serverAddress;

    public boolean persistent = false;

    @Nullable
    public String sessionToken;

    /**
     * Indexes into keys, used by getKey and hasAllKeys.
     */
    public static final int KEY_PRIMARY = 0;
    public static final int KEY_SECONDARY = 1;
    public static final int KEY_TERTIARY = 2;

    /**
     * Values returned by getLicenseType for each server type.
     */
    public static final int LICENSE_ON_PREMISES = 2;
    public static final int LICENSE_HOSTED = 3;

    public enum AccessMode {RW, RO}
    public enum ServerType {ON_PREMISES, HOSTED}

    /**
     * Sixteen slots, all null at first; hasAllKeys checks only the first three. The copy
     * constructor does not copy them, so a copy starts with empty keys.
     */
    @Nullable
    final public byte[][] keys = new byte[16][];

    /**
     * Defaults to HOSTED; isIncomplete treats a null type as incomplete.
     */
    @Nullable
    public ServerType type = ServerType.HOSTED;

    @Nullable
    public AccessMode accessMode;

    protected ServerAccount() {}

    protected ServerAccount(@Nullable final ServerAccount c) {
        // A null source keeps the defaults: HOSTED type, not persistent, everything else null.
        if (c==null)
            return;

        this.userName = c.userName;
        this.password = c.password;
        this.serverAddress = c.serverAddress;
        this.devBackendUrl = c.devBackendUrl;
        this.persistent = c.persistent;
        this.sessionToken = c.sessionToken;
        this.accessMode = c.accessMode;
        this.type = c.type;
    }

    public static class Builder {
        private final ServerAccount config;
        public Builder() {
            this.config = new ServerAccount();
        }

        public Builder(final ServerAccount config) {
            this.config = new ServerAccount(config);
        }

        /**
         * Returns a copy, so the builder can keep being changed without touching accounts already
         * built.
         */
        public ServerAccount build() {
            return new ServerAccount(config);
        }

        public Builder setType(@Nullable final ServerType type) {
            this.config.type = type;
            return this;
        }
        public Builder setUserName(@Nullable final String userName) {
            this.config.userName = userName;
            return this;
        }
        public Builder setPassword(@Nullable final String password) {
            this.config.password = password;
            return this;
        }
        public Builder setServerAddress(@Nullable final String serverAddress) {
            this.config.serverAddress = serverAddress;
            return this;
        }
        public Builder setPersistent(final boolean persistent) {
            this.config.persistent = persistent;
            return this;
        }
        public Builder setDevBackendUrl(@Nullable final String devBackendUrl) {
            this.config.devBackendUrl = devBackendUrl;
            return this;
        }
        public Builder setAccessMode(@Nullable final AccessMode accessMode) {
            this.config.accessMode = accessMode;
            return this;
        }
    }

    private static boolean equalsNullable(@Nullable final Object obj1, @Nullable final Object obj2) {
        // Null matches only null; otherwise the result comes from obj1's equals.
        return obj1 == null ? (obj2 == null) : obj1.equals(obj2);
    }

    public void reset() {
    }

    /**
     * Keeps user name, server address, type, access mode and persistence.
     */
    public void clearSession() {
        this.password = null;
        this.sessionToken = null;
        Arrays.fill(keys, null);
    }

    public int getLicenseType() {
        // ON_PREMISES yields 2; HOSTED and any other value fall to the default branch and yield 3.
        switch (type) {
            case ON_PREMISES:
                return LICENSE_ON_PREMISES;
            default:
                return LICENSE_HOSTED;
        }
    }

    /**
     * Does this object represents same information as obj?
     */
    @Override
    public boolean equals(final Object obj) {
        // Null and empty strings compare equal for user name, password, server address and backend
        // URL. Session token, keys and access mode are ignored.
        if (!(obj instanceof ServerAccount)) {
            return false;
        }
        final ServerAccount other = (ServerAccount) obj;
        if (this.type != other.type) {
            return false;
        }
        if (this.persistent != other.persistent) {
            return false;
        }
        // Either the values are equal or both are empty: a null userName on one side and "" on the
        // other passes, while "a" against "" fails.
        if (!equalsNullable(userName, other.userName) && !(TextUtils.isEmpty(userName) && TextUtils.isEmpty(other.userName))) {
            return false;
        }
        if (!equalsNullable(this.password, other.password) && !(TextUtils.isEmpty(this.password) && TextUtils.isEmpty(other.password))) {
            return false;
        }
        if (!equalsNullable(this.serverAddress, other.serverAddress) && !(TextUtils.isEmpty(this.serverAddress) && TextUtils.isEmpty(other.serverAddress))) {
            return false;
        }
        return equalsNullable(this.devBackendUrl, other.devBackendUrl) || (TextUtils.isEmpty(this.devBackendUrl) && TextUtils.isEmpty(other.devBackendUrl));
    }

    @Override
    public int hashCode() {
        // Null and empty strings both hash to 0, matching equals.
        return Arrays.hashCode(new Object[]{type, persistent, userName, password, serverAddress, devBackendUrl});
    }

    public boolean hasRequiredFields() {
        // True only when server address, user name and password are all non-empty;
        // clearInvalidFields uses it to decide whether to drop the password.
        return !(TextUtils.isEmpty(serverAddress) || TextUtils.isEmpty(userName) || TextUtils.isEmpty(password));
    }

    public boolean hasAllKeys() {
        // The session token and all three key slots must be set; otherwise clearInvalidFields
        // drops the whole set.
        return this.sessionToken != null && this.getKey(KEY_SECONDARY) != null && this.getKey(KEY_TERTIARY) != null && this.getKey(KEY_PRIMARY) != null;
    }

    /**
     * Unlike hasRequiredFields, this also checks the type and ignores the password.
     */
    public boolean isIncomplete() {
        return this.type == null || TextUtils.isEmpty(userName) || TextUtils.isEmpty(serverAddress);
    }

    public boolean isOnPremises() {
        return ServerType.ON_PREMISES == this.type;
    }

    public final boolean isReadOnly() {
        return AccessMode.RO == this.accessMode;
    }

    /**
     * Drops the password if any required field is missing. Token and keys are dropped together,
     * so a partial key set never remains.
     */
    public void clearInvalidFields() {
        if (!hasRequiredFields()) {
            this.password = null;
        }

        if (!hasAllKeys()) {
            this.sessionToken = null;
            Arrays.fill(keys, null);
        }
    }

    @Nullable
    public byte[] getKey(int idx) {
        // idx must lie within 0 to 15, the array size, or an ArrayIndexOutOfBoundsException is
        // thrown; an unset slot returns null.
        return this.keys[idx];
    }
}
