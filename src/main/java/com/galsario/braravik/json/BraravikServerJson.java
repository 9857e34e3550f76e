/*
 * Models one server entry of a JSON response as a mutable object that Gson can fill, with
 * snake_case fields named after the keys and camelCase accessors on top. Nested holders cover the
 * extra_info block and its hardware block, plus the rmm, business team, on-premise and OS logon
 * nodes. The operating system is kept as a raw int in two places with two encodings: the top level
 * stores DeviceType.typeId and extra_info stores DeviceType.category. Each getOs decodes with the
 * method that matches its encoding. A few getters turn absent Boolean or Integer values into false
 * or 0, and the rest return null for missing keys.
 */
package com.galsario.braravik.json;

import com.google.gson.annotations.SerializedName;
import braravik.core.DeviceType;

import java.util.List;

public class BraravikServerJson {

    /**
     * Holds the extra_info object. Its setters return this so calls can be chained, e.g. new
     * BraravikServerExtraInfoJson().setCapability(1L).setOs(type), unlike the void setters on the
     * outer class.
     */
    @SuppressWarnings("unused")
    public static class BraravikServerExtraInfoJson {
        private Long capability;
        private List<String> domain;
        private Integer force_auth;

        /**
         * The annotation keeps the key "hw_info" while the field uses camelCase; no other field in
         * this file is mapped this way.
         */
        @SerializedName("hw_info")
        private BraravikServerHardwareInfoJson hwInfo;

        /**
         * Stored as the raw category rather than the enum. The implicit no-argument constructor
         * runs this initializer, so a missing "os" key leaves UNDEFINED.
         */
        private int os = DeviceType.UNDEFINED.category;

        public Long getCapability() {
            return capability;
        }

        public List<String> getDomain() {
            return domain;
        }

        public Integer getForceAuth() {
            return force_auth;
        }

        public BraravikServerHardwareInfoJson getHwInfo() {
            return hwInfo;
        }

        /**
         * Maps with fromCode. The top-level os field uses typeId instead, so the two
         * numbers must not be mixed.
         */
        public DeviceType getOs() {
            return DeviceType.fromCode(os);
        }

        public BraravikServerExtraInfoJson setCapability(Long capability) {
            this.capability = capability;
            return this;
        }

        public BraravikServerExtraInfoJson setDomain(List<String> domain) {
            this.domain = domain;
            return this;
        }

        public BraravikServerExtraInfoJson setForceAuth(Integer force_auth) {
            this.force_auth = force_auth;
            return this;
        }

        public BraravikServerExtraInfoJson setHwInfo(BraravikServerHardwareInfoJson hwInfo) {
            this.hwInfo = hwInfo;
            return this;
        }

        /**
         * Dereferences os.category, so a null argument throws NullPointerException. The stored
         * number is read back by getOs through fromCode.
         */
        public BraravikServerExtraInfoJson setOs(DeviceType os) {
            this.os = os.category;
            return this;
        }

        /**
         * Hardware details under hw_info, with keys matched by field name. res_h and res_w come
         * out through getResH and getResW as Integer, null when missing, and the setters chain
         * like those of the enclosing class.
         */
        @SuppressWarnings("unused")
        public static class BraravikServerHardwareInfoJson {
            private String board;
            private String brand;
            private String device;
            private String hardware;
            private String manufacturer;
            private String model;
            private String product;
            private Integer res_h;
            private Integer res_w;

            public String getBoard() {
                return board;
            }

            public String getBrand() {
                return brand;
            }

            public String getDevice() {
                return device;
            }

            public String getHardware() {
                return hardware;
            }

            public String getManufacturer() {
                return manufacturer;
            }

            public String getModel() {
                return model;
            }

            public String getProduct() {
                return product;
            }

            public Integer getResH() {
                return res_h;
            }

            public Integer getResW() {
                return res_w;
            }

            public BraravikServerHardwareInfoJson setBoard(String board) {
                this.board = board;
                return this;
            }

            public BraravikServerHardwareInfoJson setBrand(String brand) {
                this.brand = brand;
                return this;
            }

            public BraravikServerHardwareInfoJson setDevice(String device) {
                this.device = device;
                return this;
            }

            public BraravikServerHardwareInfoJson setHardware(String hardware) {
                this.hardware = hardware;
                return this;
            }

            public BraravikServerHardwareInfoJson setManufacturer(String manufacturer) {
                this.manufacturer = manufacturer;
                return this;
            }

            public BraravikServerHardwareInfoJson setModel(String model) {
                this.model = model;
                return this;
            }

            public BraravikServerHardwareInfoJson setProduct(String product) {
                this.product = product;
                return this;
            }

            public BraravikServerHardwareInfoJson setResH(Integer res_h) {
                this.res_h = res_h;
                return this;
            }

            public BraravikServerHardwareInfoJson setResW(Integer res_w) {
                this.res_w = res_w;
                return this;
            }
        }
    }

    /**
     * Wraps the rmm node, whose single key rmm_code is read and written through getRmmCode and
     * setRmmCode.
     */
    @SuppressWarnings("unused")
    public static class BraravikServerRmmNode {
        private String rmm_code;

        public String getRmmCode() {
            return rmm_code;
        }

        public void setRmmCode(String rmmCode) {
            rmm_code = rmmCode;
        }
    }

    /**
     * Business team node. Its policy reuses the policy type from BraravikPolicysJson rather than a
     * class declared here.
     */
    @SuppressWarnings("unused")
    public static class BraravikServerBusinessNode {
        private Boolean deployed;
        private String deployed_tag_id;
        private BraravikPolicysJson.BraravikPolicy policy;
        private String team_code;

        /**
         * Returns deployed_tag_id; the accessor pair drops the _id suffix of the key.
         */
        public String getDeployedTag() {
            return deployed_tag_id;
        }

        public BraravikPolicysJson.BraravikPolicy getPolicy() {
            return policy;
        }

        public String getTeamCode() {
            return team_code;
        }

        /**
         * Returns the boxed Boolean as stored, so callers get null when "deployed" is missing,
         * unlike the null-safe isOnline on the outer class.
         */
        public Boolean isDeployed() {
            return deployed;
        }

        public void setDeployed(Boolean deployed) {
            this.deployed = deployed;
        }

        public void setDeployedTag(String deployedTag) {
            deployed_tag_id = deployedTag;
        }

        public void setPolicy(BraravikPolicysJson.BraravikPolicy policy) {
            this.policy = policy;
        }

        public void setTeamCode(String teamCode) {
            team_code = teamCode;
        }
    }

    /**
     * Holds the on_premise host address and port. host_port stays a nullable Integer with no
     * default, unlike getPubPort.
     */
    @SuppressWarnings("unused")
    public static class BraravikServerPremise {
        private String host_addr;
        private Integer host_port;

        public String getHostAddr() {
            return host_addr;
        }

        public Integer getHostPort() {
            return host_port;
        }

        public void setHostAddr(String addr) {
            host_addr = addr;
        }

        public void setHostPort(Integer port) {
            host_port = port;
        }
    }

    /**
     * Top-level keys of the server object. Every field here except os is a reference type that
     * starts null and stays null when its key is absent.
     */
    private Integer access_permission;
    private BraravikServerBusinessNode business_team;
    private Long capability;
    private Boolean connected;
    private String dev_uuid;
    private BraravikServerExtraInfoJson extra_info;
    private String host_name;
    private String mds_client_name;
    private String name;
    private List<BraravikNetworkInterfaceJson> network_interfaces;
    private Boolean online;
    private BraravikOSLogon os_logon_info;
    private Boolean mds_gateway;
    private Boolean meeting;
    /**
     * Read through getPubPort, which substitutes 0 for a missing value.
     */
    private Integer port;
    private String pub_ip;
    private BraravikRelayInfoJson.BraravikRelayJson relay_interface;
    private BraravikServerRmmNode rmm;
    private String share_token;
    private String spid;
    private BraravikServerPremise on_premise;
    private Integer tag_id;
    private List<Integer> tag_ids;
    private Long uptime;
    private String sub_uuid;
    private String version;

    /**
     * Holds typeId, not the category used inside extra_info. It defaults to UNDEFINED when "os"
     * is absent.
     */
    private int os = DeviceType.UNDEFINED.typeId;

    public Integer getAccessPermission() {
        return access_permission;
    }

    public Long getCapability() {
        return capability;
    }

    public Boolean getConnected() {
        return connected;
    }

    public String getDevUUID() {
        return dev_uuid;
    }

    public BraravikServerExtraInfoJson getExtraInfo() {
        return extra_info;
    }

    public String getHostName() {
        return host_name;
    }

    public String getMdsClientName() {
        return mds_client_name;
    }

    public String getName() {
        return name;
    }

    public List<BraravikNetworkInterfaceJson> getNetworkInterfaces() {
        return network_interfaces;
    }

    /**
     * Folds null into false, so a payload without "mds_gateway" reads as false; only an explicit
     * true returns true.
     */
    public boolean isMdsGateway() {
        return (mds_gateway != null)? mds_gateway:false;
    }

    /**
     * Same null-to-false rule as isMdsGateway, applied to "meeting".
     */
    public boolean isMeeting() {
        return (meeting != null)? meeting:false;
    }

    /**
     * Decodes with fromTypeId to match setOs, which writes typeId, so setOs(t) followed by getOs()
     * goes through one encoding both ways.
     */
    public DeviceType getOs() {
        return DeviceType.fromTypeId(os);
    }

    public BraravikOSLogon getOsLogon() {
        return os_logon_info;
    }

    public BraravikServerPremise getPremise() {
        return on_premise;
    }

    /**
     * Unboxes port, or returns 0 when it is absent: {"port": 443} gives 443 and an object without
     * "port" gives 0, so a stored 0 cannot be told apart from a missing port.
     */
    public int getPubPort() {
        return (port != null)? port.intValue():0;
    }

    /**
     * Returns pub_ip; the getter name is spelled as shown.
     */
    public String getPupIp() {
        return pub_ip;
    }

    public BraravikRelayInfoJson.BraravikRelayJson getRelayInterface() {
        return relay_interface;
    }

    public BraravikServerRmmNode getRmm() {
        return rmm;
    }

    public String getShareToken() {
        return share_token;
    }

    public String getSpid() {
        return spid;
    }

    public Integer getTagId() {
        return tag_id;
    }

    public List<Integer> getTagIds() {
        return tag_ids;
    }

    public Long getUptime() {
        return uptime;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Null-safe unboxing: "online": true gives true, while false or a missing key both give false.
     */
    public boolean isOnline() {
        return (online != null)? online.booleanValue():false;
    }

    /**
     * Outer setters return void, so unlike the extra_info setters they cannot be chained.
     */
    public void setAccessPermission(Integer permission) {
        access_permission = permission;
    }

    public void setBusinessTeam(BraravikServerBusinessNode team) {
        business_team = team;
    }

    public void setCapability(Long capability) {
        this.capability = capability;
    }

    public void setConnected(Boolean state) {
        connected = state;
    }

    public void setDevUuid(String uuid) {
        dev_uuid = uuid;
    }

    public void setExtraInfo(BraravikServerExtraInfoJson info) {
        extra_info = info;
    }

    public void setHostName(String hostName) {
        host_name = hostName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNetworkInterfaces(List<BraravikNetworkInterfaceJson> interfaces) {
        network_interfaces = interfaces;
    }

    /**
     * A null os throws NullPointerException. The value sent is typeId, not category.
     */
    public void setOs(DeviceType os) {
        this.os = os.typeId;
    }

    public void setPremise(BraravikServerPremise premise) {
        on_premise = premise;
    }

    public void setRmm(BraravikServerRmmNode node) {
        rmm = node;
    }

    public void setSubUuid(String uuid) {
        sub_uuid = uuid;
    }

    public void setUptime(Long uptime) {
        this.uptime = uptime;
    }

    /**
     * OS logon details from os_logon_info. getLogonNow returns the boxed Boolean, null when
     * logon_now is absent, and setLogoNow writes that same field.
     */
    @SuppressWarnings("unused")
    public static class BraravikOSLogon {
        private String domain;
        private Boolean logon_now;
        private String user;

        public String getDomain() {
            return domain;
        }

        public Boolean getLogonNow() {
            return logon_now;
        }

        public String getUser() {
            return user;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setLogoNow(Boolean isNow) {
            logon_now = isNow;
        }

        public void setUser(String user) {
            this.user = user;
        }
    }
}
