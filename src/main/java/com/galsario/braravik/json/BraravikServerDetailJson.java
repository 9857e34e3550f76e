/*
 * Models a server detail document made of an actions block and an info block. Each action, such as
 * delete, wakeup or reboot, has the same shape: a name, a read-only flag and a list of options
 * that pair a numeric mode with a name. The reboot mode enum turns such numeric modes into named
 * reboot variants through parse. It logs through the class-wide static logger when a number has no
 * match. The info block lists connection, activity and OS details as strings and boxed Booleans.
 */
package com.galsario.braravik.json;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BraravikServerDetailJson {

	/**
	 * Static, so the nested enum's static parse method can log through it without any instance.
	 */
	private static final Logger mLogger = LoggerFactory.getLogger("ST-Braravik");

	private BraravikServerActions action;
	private BraravikServerInfo info;
	
    public BraravikServerActions getActions() {
		return action;
	}

	public BraravikServerInfo getInfo() {
		return info;
	}

	/**
	 * Non-static inner class, unlike BraravikServerAction, which is static.
	 */
	public class BraravikServerActions {
    	private BraravikServerAction delete;
    	private BraravikServerAction wakeup;
    	private BraravikServerAction reboot;
    	private BraravikServerAction rename;
    	private BraravikServerAction disconnect;
    	private BraravikServerAction note;
    	
		public BraravikServerAction getDelete() {
			return delete;
		}
		
		public BraravikServerAction getDisconnect() {
			return disconnect;
		}
		
		public BraravikServerAction getNote() {
			return note;
		}
		
		public BraravikServerAction getReboot() {
			return reboot;
		}
    	
		public BraravikServerAction getRename() {
			return rename;
		}
    	
		public BraravikServerAction getWakeup() {
			return wakeup;
		}
    }
    
    public static class BraravikServerAction {
    	private String name;
    	private Boolean readonly;
    	private List<ActionOptions> options;
    	
		public String getName() {
			return name;
		}
		public List<ActionOptions> getOptions() {
			return options;
		}
		public Boolean isReadOnly() {
			return readonly;
		}
    	
    	/**
    	 * Inner class of the static BraravikServerAction, so each option instance is tied to an
    	 * enclosing action object.
    	 */
    	public class ActionOptions {
    		private Integer mode;
    		private String name;
    		public Integer getMode() {
				return mode;
			}
    		public String getName() {
				return name;
			}
    	}

		public enum ActionRebootModeEnum {
			/**
			 * Each constant carries its own number in mode, starting at 1, so mode is one more
			 * than ordinal(); comparisons must use mode, not ordinal.
			 */
			REMOTE_RESTART(1), REMOTE_REBOOT (2), REMOTE_RESTART_SAFE(3), REMOTE_SHUTDOWN(4), REMOTE_OS_LOGOFF(5);
			public final int mode;
			ActionRebootModeEnum(final int mode) {
				this.mode = mode;
			}

			/**
			 * Maps the number with an explicit switch rather than by ordinal, so parse(3) gives
			 * REMOTE_RESTART_SAFE. A value of 0, 6 or anything else is logged and returns null, so
			 * callers must check for null.
			 */
			public static ActionRebootModeEnum parse(final int _mode) {
				ActionRebootModeEnum result = null;
				switch (_mode) {
					case 1:
						result = REMOTE_RESTART;
						break;
					case 2:
						result = REMOTE_REBOOT;
						break;
					case 3:
						result = REMOTE_RESTART_SAFE;
						break;
					case 4:
						result = REMOTE_SHUTDOWN;
						break;
					case 5:
						result = REMOTE_OS_LOGOFF;
						break;
					default:
						mLogger.error("the mode is not support, mode:{}", Integer.valueOf(_mode));
						break;
				}
				return result;
			}
		}
    }

    public class BraravikServerInfo {
    	private String admin_note;
    	private String connected_at;
    	private String connected_by;
    	private String ip_addr;
    	private String last_activity_at;
    	private String last_session_at;
    	private String name;
    	private Boolean online;
    	private String online_since;
    	private String os;
    	/**
    	 * Reuses the logon type nested in BraravikServerJson, so the info block shares that type's
    	 * shape.
    	 */
    	private BraravikServerJson.BraravikOSLogon os_logon;
    	private String spid;
    	private Boolean shared;
    	private String version;

		public String getAdminNote() {
			return admin_note;
		}

		public String getConnectedAt() {
			return connected_at;
		}
		
		public String getConnectedBy() {
			return connected_by;
		}
		
		public String getIpAddr() {
			return ip_addr;
		}
		
		public String getLastActivityAt() {
			return last_activity_at;
		}
		
		public String getLastSessionAt() {
			return last_session_at;
		}
		
		public String getName() {
			return name;
		}
		
		public String getOnlineSince() {
			return online_since;
		}
		
		public String getOs() {
			return os;
		}
		
		public BraravikServerJson.BraravikOSLogon getOsLogon() {
			return os_logon;
		}
		
		public String getSpid() {
			return spid;
		}

		public String getVersion() {
			return version;
		}

		public Boolean isOnline() {
			return online;
		}
		
		public Boolean isShared() {
			return shared;
		}
    }
    
}
