/*
 * Models a deployment document: a team code, a customization block and a deployment-settings
 * block, each block holding named setting nodes. Every node carries the same four strings. Its
 * mode string is turned into a number and then into an enum on demand, and each step logs and
 * returns null when conversion fails. The node class is static, so a node can exist without an
 * enclosing deployment object.
 */
package com.galsario.braravik.json;

import com.google.gson.annotations.SerializedName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BraravikDeployJson {
	private BraravikDeployCustomizationJson customization;
	private BraravikDeploySettingsJson deployment_settings;
	private String team_code;
	
	public BraravikDeployCustomizationJson getCustomization() {
		return customization;
	}
	
	public BraravikDeploySettingsJson getDeploymentSettings() {
		return deployment_settings;
	}

	public String getTeamCode() {
	    return team_code;
	}

	/**
	 * Non-static inner class, so every instance keeps a reference to its enclosing
	 * BraravikDeployJson and cannot be made without one.
	 */
	public class BraravikDeployCustomizationJson {
		private BraravikDeploySettingNode asrs_banner;
		private BraravikDeploySettingNode asrs_bgcolor;
		private BraravikDeploySettingNode asrs_caption;
		private BraravikDeploySettingNode asrs_info;
		private BraravikDeploySettingNode asrs_support_link;

		public BraravikDeploySettingNode getAsrsBanner() {
			return asrs_banner;
		}

		public BraravikDeploySettingNode getAsrsBgcolor() {
			return asrs_bgcolor;
		}

		public BraravikDeploySettingNode getAsrsCaption() {
			return asrs_caption;
		}

		public BraravikDeploySettingNode getAsrsInfo() {
			return asrs_info;
		}

		public BraravikDeploySettingNode getAsrsSupportLink() {
			return asrs_support_link;
		}
	}
	
	/**
	 * Inner class like the customization block. Its custom_http_header is held as a plain Object
	 * and only turned into a header object, through its toString, when asked for.
	 */
	public class BraravikDeploySettingsJson {
		private BraravikDeploySettingNode tag_id;
		private BraravikDeploySettingNode conn_perm;
		private BraravikDeploySettingNode dev_name;
		private BraravikDeploySettingNode hide_tray_icon;
		private BraravikDeploySettingNode idle_session_timeout;
		private BraravikDeploySettingNode os_auth;
		private BraravikDeploySettingNode osc_auth;
		private BraravikDeploySettingNode admin_only;
		private BraravikDeploySettingNode ssu_check;
		private BraravikDeploySettingNode audio;
		private BraravikDeploySettingNode lock_screen;
		private BraravikDeploySettingNode lock_km;
		private BraravikDeploySettingNode sharing;
		private BraravikDeploySettingNode auto_launch;

		@SerializedName("custom_http_header")
		private Object custom_http_header;

		public BraravikDeploySettingNode getAdminOnly() {
			return admin_only;
		}
		public BraravikDeploySettingNode getAudio() {
			return audio;
		}
		public BraravikDeploySettingNode getAutoLaunch() {
			return auto_launch;
		}
		public BraravikDeploySettingNode getConnPerm() {
			return conn_perm;
		}

		public BraravikCustomHttpHeader getCustomHttpHeader() {
			// Builds a new BraravikCustomHttpHeader from toString() on every call; null when the
			// header is absent.
			return custom_http_header != null ? new BraravikCustomHttpHeader(custom_http_header.toString()) : null;
		}

		public BraravikDeploySettingNode getDevName() {
			return dev_name;
		}
		public BraravikDeploySettingNode getHideTrayIcon() {
			return hide_tray_icon;
		}
		public BraravikDeploySettingNode getIdleSessionTimeout() {
			return idle_session_timeout;
		}
		public BraravikDeploySettingNode getLockKm() {
			return lock_km;
		}
		public BraravikDeploySettingNode getLockScreen() {
			return lock_screen;
		}
		public BraravikDeploySettingNode getOsAuth() {
			return os_auth;
		}
		public BraravikDeploySettingNode getOscAuth() {
			return osc_auth;
		}
		public BraravikDeploySettingNode getSharing() {
			return sharing;
		}
		public BraravikDeploySettingNode getSsuCheck() {
			return ssu_check;
		}
		public BraravikDeploySettingNode getTagId() {
			return tag_id;
		}
	}
	
	public static class BraravikDeploySettingNode {
		private String color;
		private String mode;
		private String prefix;
		private String setting;
		/**
		 * Transient, so Java and Gson serialization leave the logger out; each node instance holds
		 * its own reference obtained from LoggerFactory.
		 */
		private final transient Logger mLogger = LoggerFactory.getLogger("ST-Braravik");

		public enum SETTING_ENUM { DISABLED, ENABLED };
		/**
		 * Positions matter here: getModeEnum indexes values() by the numeric mode, so "0" maps to
		 * HIDDEN, "1" to RO and "2" to RW.
		 */
		public enum SETTING_MODE{ HIDDEN, RO, RW };
		public enum DEV_NAME_PREFIX_ENUM { SETTING_NAME_AS_CSRS_NAME, SETTING_NAME_AND_DEV_NAME };
		public enum AUDIO_SETTING_ENUM { BOTH, REMOTE, LOCAL };
		public enum REQUIRE_PERMISSION_SETTING_ENUM{ OFF, REJECT, ALLOW };

		public String getColor() {
			return color;
		}

		public String getMode() {
			return mode;
		}

		/**
		 * Chains through getModeValue, so a null or non-numeric mode gives null. An out-of-range
		 * number such as "3" or "-1" throws ArrayIndexOutOfBoundsException inside the try; that
		 * exception is logged and also yields null.
		 */
		public SETTING_MODE getModeEnum() {
			SETTING_MODE modeEnum = null;
			Integer mode = getModeValue();
			if (mode != null) {
				try {
					modeEnum = SETTING_MODE.values()[mode];

				} catch(Exception e) {
					mLogger.error("Exception\n", e);
				}
			}
			return modeEnum;
		}

		/**
		 * Parses mode as a decimal integer, so "1" gives 1. A value like "RW" or "" raises
		 * NumberFormatException, which is logged and leaves the result null.
		 */
		public Integer getModeValue() {
			Integer modeInt = null;
			if (mode!= null) {
				try {
					modeInt = Integer.valueOf(mode);
				} catch(NumberFormatException e) {
					mLogger.error("Exception\n", e);
				}
			}
			return modeInt;
		}

		public String getPrefix() {
			return prefix;
		}
		
		public String getSetting() {
			return setting;
		}
	}
}
