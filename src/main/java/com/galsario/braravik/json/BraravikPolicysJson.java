/*
 * Holds a device policy: a device UUID, a policy with four named items and an optional custom
 * header, a read-only flag, and system info with OS version and time zone. Every top-level field
 * has both a getter and a setter, so an instance can be assembled field by field as well as read.
 * Each policy item keeps setting and mode as strings. The mode can be set from text directly or
 * from POLICY_MODE, which stores the enum's ordinal as text.
 */
package com.galsario.braravik.json;

import com.google.gson.annotations.SerializedName;

public class BraravikPolicysJson {

    private String dev_uuid;
    private BraravikPolicy policy;
    private Boolean readonly;
    private BraravikSysInfo sys_info;

    public String getDevUuid() {
        return dev_uuid;
    }

    public void setDevUuid(String dev_uuid) {
        this.dev_uuid = dev_uuid;
    }

    public BraravikPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(BraravikPolicy policy) {
        this.policy = policy;
    }

    /**
     * Returns the boxed flag, so null means the value was never set and unboxing it would throw.
     */
    public Boolean getReadonly() {
        return readonly;
    }

    public void setReadonly(Boolean readonly) {
        this.readonly = readonly;
    }
    
    public BraravikSysInfo getSysInfo() {
        return sys_info;
    }
    
    public void setSysInfo(BraravikSysInfo sys_info) {
        this.sys_info = sys_info;
    }
    
    /**
     * Static nested classes, so they can be created and filled through setters without a
     * BraravikPolicysJson instance.
     */
    public static class BraravikPolicy {
        private BraravikPolicyItemJson dev_name;
        private BraravikPolicyItemJson local_relay;
        /**
         * meeting has a setter but no getter in this class, so through this API it can be written
         * but not read back.
         */
        private BraravikPolicyItemJson meeting;
        private BraravikPolicyItemJson sharing;

        @SerializedName("custom_http_header")
        private Object custom_http_header;

        /**
         * Creates a new BraravikCustomHttpHeader on every call; null when no header was stored.
         */
        public BraravikCustomHttpHeader getCustomHttpHeader() {
            return custom_http_header != null ? new BraravikCustomHttpHeader(custom_http_header.toString()) : null;
        }

        public BraravikPolicyItemJson getDevName() {
            return dev_name;
        }

        public void setDevName(BraravikPolicyItemJson dev_name) {
            this.dev_name = dev_name;
        }

        public BraravikPolicyItemJson getLocalRelay() {
            return local_relay;
        }

        public void setLocalRelay(BraravikPolicyItemJson local_relay) {
            this.local_relay = local_relay;
        }

        public BraravikPolicyItemJson getSharing() {
            return this.sharing;
        }

        public void setMeeting(BraravikPolicyItemJson meeting) {
            this.meeting = meeting;
        }

        public void setSharing(BraravikPolicyItemJson sharing) {
            this.sharing = sharing;
        }
    }
    
    public static class BraravikPolicyItemJson {
        private String setting;
        private String mode;
        
        public String getMode() {
            return mode;
        }

        public String getSetting() {
            return setting;
        }
        /**
         * Stores the ordinal as decimal text, so POLICY_MODE.RW, ordinal 2, becomes "2". A null
         * argument throws NullPointerException at ordinal(). Because this overloads
         * setMode(String), a bare null literal argument is ambiguous at compile time.
         */
        public void setMode(POLICY_MODE mode) {
            this.mode = String.valueOf(mode.ordinal());
        }

        public void setSetting(String setting) {
            this.setting = setting;
        }

        /**
         * Takes the mode text as is, with no check that it names a valid ordinal.
         */
        public void setMode(String mode) {
            this.mode = mode;
        }

        /**
         * Same order as SETTING_MODE in BraravikDeployJson; the two must keep the same positions
         * because modes travel as ordinals.
         */
        public enum POLICY_MODE {
            HIDDEN,
            RO,
            RW
        }

        /**
         * Five sharing levels whose ordinals run from 0 for NOT_SHARED to 4 for SHARED_OWNER.
         * Unlike POLICY_MODE, no setter here converts them, so a caller fills the sharing item's
         * setting text itself.
         */
        public enum SHARING_SETTINGS {
            NOT_SHARED,
            SHARED_ENTIRE,
            SHARED_MEMBER,
            SHARED_ADMIN,
            SHARED_OWNER
        }
    }
    
    public static class BraravikSysInfo {
        private String os_version;
        private String time_zone;
        
        public String getOsVersion() {
            return os_version;
        }
        
        public String getTimeZone() {
            return time_zone;
        }
       
        public void setOsVersion(String os_version) {
            this.os_version = os_version;
        }

        public void setTimeZone(String time_zone) {
            this.time_zone = time_zone;
        }
    }
}
