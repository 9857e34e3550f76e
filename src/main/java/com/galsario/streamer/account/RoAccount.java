/*
 * Read-only variant of ServerAccount that adds a device id and key, built through its nested
 * Builder. Every instance is forced to AccessMode.RO, and equality extends the base comparison
 * with the device id.
 */
package com.galsario.streamer.account;

import android.text.TextUtils;

import androidx.annotation.Nullable;

public final class RoAccount extends ServerAccount {


    @Nullable
    public String deviceId;

    @Nullable
    public String deviceKey;

    {
        // Instance initializers run after the super copy constructor, so this overrides any access
        // mode copied from the source account.
        this.accessMode = AccessMode.RO;
    }

    private RoAccount() {}

    private RoAccount(final ServerAccount a) {
        super(a);
    }

    private RoAccount(final RoAccount a) {
        super(a);
        this.deviceId = a.deviceId;
        this.deviceKey = a.deviceKey;
    }

    @Override
    public void reset() {
        this.deviceId = null;
        this.deviceKey = null;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof RoAccount)) {
            return false;
        }

        final RoAccount other = (RoAccount) obj;
        // TextUtils.equals treats two nulls as equal but null and empty as different; deviceKey
        // takes no part in equality.
        if (!TextUtils.equals(this.deviceId, other.deviceId)) {
            return false;//deviceId
        }
        return super.equals(obj);
    }

    public static class Builder {
        private final RoAccount config;
        public Builder() {
            this.config = new RoAccount();
        }

        /**
         * The argument's static type is ServerAccount, so this picks the base-copy constructor,
         * and the device fields of an RoAccount argument are not carried over.
         */
        public Builder(final ServerAccount config) {
            this.config = new RoAccount(config);
        }

        public RoAccount build() {
            // Returns a copy, so later setter calls on this builder do not change accounts already
            // built.
            return new RoAccount(this.config);
        }

        public Builder setDeviceId(@Nullable final String deviceId) {
            this.config.deviceId = deviceId;
            return this;
        }

        public Builder setDeviceKey(@Nullable final String deviceKey) {
            this.config.deviceKey = deviceKey;
            return this;
        }
    }

    public boolean hasNoDeviceId() {
        return TextUtils.isEmpty(deviceId);
    }

    public boolean hasNoDeviceKey() {
        return TextUtils.isEmpty(deviceKey);
    }
}
