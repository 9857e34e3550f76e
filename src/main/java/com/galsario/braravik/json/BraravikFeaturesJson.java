/*
 * Models a feature report: business, classroom and support team descriptions plus a list of
 * individual feature entries. Each team carries its role, owner, seat and capacity counts,
 * remaining time and a nested feature set of switches. Getters return the stored boxed values, so
 * missing keys come back as null. isPurchasable is the one exception: it maps null to false.
 */
package com.galsario.braravik.json;

import java.util.List;

public class BraravikFeaturesJson {
    private BraravikTeamJson		business_team;
    private BraravikTeamJson		classroom_team;
    /**
     * Null when the key is missing, so callers iterating the list must check it first.
     */
    private List<BraravikFeatureJson>  	features;
    private BraravikTeamJson		support_team;
    
    public BraravikTeamJson getBusinessTeam() {
        return business_team;
    }
    
    public BraravikTeamJson getClassroomTeam() {
        return classroom_team;
    }

    public List<BraravikFeatureJson> getFeatures() {
        return features;
    }

    public BraravikTeamJson getSupportTeam() {
        return support_team;
    }

    /**
     * Non-static inner class, so instances need and keep a reference to an enclosing
     * BraravikFeaturesJson.
     */
    public class BraravikTeamJson {
    	private String		role;
    	private BraravikFeatureSetJson 	feature_set;
    	private String 		owner_email;
    	private Integer		seats;
    	private String		team_name;
        private Integer		capacity;
        private Boolean		enabled_seat;
        private Boolean		non_commercial;
        /**
         * Long rather than Integer, so remaining-time values beyond the int range are kept intact.
         */
        private Long		time_left;
        /**
         * Raw integer code; nothing in this file maps it to named team kinds.
         */
        private Integer		team_type;

        public Integer getCapacity() {
            return capacity;
        }

        public BraravikFeatureSetJson getFeatureSet() {
            return feature_set;
        }

        public String getOwnerEmail() {
            return owner_email;
        }

        public String getRole() {
            return role;
        }
        
        public Integer getSeats() {
            return seats;
        }
        
        public String getTeamName() {
            return team_name;
        }

        public Integer getTeamType() {
            return team_type;
        }

        public Long getTimeLeft() {
            return time_left;
        }
        
        public Boolean isEnabledSeat() {
            return enabled_seat;
        }
        
        public Boolean isNonCommercial() {
            return non_commercial;
        }
    }
    
    public class BraravikFeatureJson {
        private Integer		capacity;
        private String		code;
        private String		kind;
        private Boolean		purchasable;
        /**
         * Kept as the raw string; getRenewedAt returns it without parsing, so its format is
         * whatever the source sent.
         */
        private String		renew_at;
        private Long		time_left;

        public Integer getCapacity() {
            return capacity;
        }

        public String getCode() {
            return code;
        }

        public String getKind() {
            return kind;
        }

        public String getRenewedAt() {
            return renew_at;
        }
        
        public Long getTimeLeft() {
            return time_left;
        }
        
        public boolean isPurchasable() {
            // Unboxes only when non-null, so a missing purchasable key reads as false instead of
            // throwing NullPointerException.
            return (purchasable == null) ? false : purchasable;
        }
    }
    
    public class BraravikFeatureSetJson {
        private Boolean		audio;
        private Boolean		chat;
        private Boolean		multi_monitor;
        private Boolean		multi_session;
        private Boolean		wake_on_lan;
        private Boolean		share_screen;
        private Boolean		file_transfer;
        private Boolean		remote_reboot;
        private Boolean		remote_print;
        private Boolean		sos_customization;
        private Boolean		sos_mobile_device;
        private Boolean		sos_multi_session;
        private Boolean		sos_mutli_monitor;
        /**
         * The only numeric member of the feature set; every other member is a Boolean switch.
         */
        private Integer		sos_sessions;
        private Boolean		sos_share_screen;
        private Boolean		sos_reboot;
        private Boolean		terminal_session;

        public Integer getSosSessions() {
            return sos_sessions;
        }

        /**
         * Returns the boxed value, so if (isEnableAudio()) throws NullPointerException when the
         * key was absent; the same holds for every Boolean getter in this class.
         */
        public Boolean isEnableAudio() {
            return audio;
        }
        
        public Boolean isEnableChat() {
            return chat;
        }
        
        public Boolean isEnableFileTransfer() {
            return file_transfer;
        }

        public Boolean isEnableMultiMonitor() {
            return multi_monitor;
        }

        public Boolean isEnableMultiSession() {
            return multi_session;
        }
        
        public Boolean isEnableRemotePrint() {
            return remote_print;
        }

        public Boolean isEnableRemoteReboot() {
            return remote_reboot;
        }

        public Boolean isEnableShareScreen() {
            return share_screen;
        }

        public Boolean isEnableSosCustomization() {
            return sos_customization;
        }

        public Boolean isEnableSosMobileDevice() {
            return sos_mobile_device;
        }

        public Boolean isEnableSosMultiSession() {
            return sos_multi_session;
        }
        
        public Boolean isEnableSosMutliMonitor() {
            return sos_mutli_monitor;
        }

        public Boolean isEnableSosShareScreen() {
            return sos_share_screen;
        }

        public Boolean isEnableTerminalSession() {
            return terminal_session;
        }

        public Boolean isEnableWakeOnLan() {
            return wake_on_lan;
        }

        public Boolean isSosReboot() {
            return sos_reboot;
        }
    }
    
}
