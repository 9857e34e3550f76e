/*
 * Carries a service token record: the token string, numeric category, kind and mode, a status
 * flag, an info block, and the server it belongs to, which reuses BraravikServerJson. Status is
 * stored as a Boolean but can also be set from or read as an int.
 */
package com.galsario.braravik.json;

public class BraravikServiceTokenJson {

    @SuppressWarnings("unused")
    public class BraravikTokenInfoJson {
        private String credential;
        private String desc;
        private Integer duration;
        private String host_name;
        private String name;
        private String start_time;

        public String getCredential() {
            return credential;
        }

        public String getDesc() {
            return desc;
        }

        public Integer getDuration() {
            return duration;
        }

        public String getHostName() {
            return host_name;
        }

        public String getName() {
            return name;
        }

        public String getStartTime() {
            return start_time;
        }
    }

    private Integer category;
    private BraravikTokenInfoJson info;
    private Integer kind;
    private Integer mode;
    private BraravikServerJson server;
    private Boolean status;
    private String token;

    public Integer getCategory() {
        return category;
    }

    public BraravikTokenInfoJson getInfo() {
        return info;
    }

    public Integer getKind() {
        return kind;
    }

    public Integer getMode() {
        return mode;
    }

    public BraravikServerJson getServer() {
        return server;
    }

    public Boolean getStatus() {
        return status;
    }

    /**
     * Three-way mapping: null stays null, true becomes 1 and false becomes 0. The nested ternary
     * only unboxes status after the null check.
     */
    public Integer getStatusToInt() {
        return (status != null)? status?1:0:null;
    }

    public String getToken() {
        return token;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public void setKind(Integer kind) {
        this.kind = kind;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Any nonzero value counts as true, so 2 or -1 set true and only 0 sets false. Unlike
     * setStatus(Boolean), this overload can never store null.
     */
    public void setStatus(int status) {
        this.status = (status == 0)? false:true;
    }
}
