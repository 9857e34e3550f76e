/*
 * Holds a command payload whose private fields mirror snake_case JSON keys and are only read back
 * through getters; nothing in the class assigns them. The accessors come in three kinds.
 * get2SVMethod turns the stored integer into text. isApiTracking, isForceDisconn, isForceLogOff
 * and isUpdatePolicy collapse a missing value to false. The rest return the boxed value, so
 * callers must handle null. toString lists only the fields that are present.
 */
package com.galsario.braravik.json;

import java.util.List;

public class BraravikCommandJson {
	/**
	 * Kept as an Integer even though get2SVMethod exposes it as a String; for example 2 is
	 * returned as "2".
	 */
	private Integer two_step_verification;
	private Boolean force_logoff;
	private Boolean update_policy;
	private Boolean force_disconn;
	/**
	 * Boxed like the other fields, so getReboot yields null rather than 0 when the key was absent.
	 */
	private Integer reboot;
	private List<BraravikWakeupJson> wake_up;
	private Boolean api_tracking;
	private Boolean copy_paster;
	private Boolean file_transfer;
	private Boolean remote_print;
    private Boolean change_uuid;
    private Boolean auto_update;
    private Boolean device_auth;
    private Boolean rm_rmm;
	private Boolean terminal_session;
	private Boolean multi_monitor;
	private Boolean gateway_relay;

	/**
	 * Obtains the two step verification method.
	 * @return The two step verification method as a string. Null if it is
	 *         not present
	 */
	public String get2SVMethod() {
	    return (two_step_verification == null) ? null : two_step_verification.toString();
	}

	public Integer getReboot() {
        return reboot;
    }

    public List<BraravikWakeupJson> getWakeUp() {
        return wake_up;
    }

    public boolean isApiTracking() {
        // Null and false both give false, so a caller cannot tell an absent flag from an explicit
        // false; only an explicit true returns true.
        return (api_tracking==null || !api_tracking) ? false : true;
    }

    /**
     * Returns the raw Boolean, unlike isApiTracking, so unboxing the result directly throws
     * NullPointerException when the key was absent.
     */
    public Boolean isAutoUpdate() {
        return auto_update;
    }

    public Boolean isChangeUuid() {
        return change_uuid;
    }

    public Boolean isCopyPaster() {
        return copy_paster;
    }

    public Boolean isDeviceAuth() {
        return device_auth;
    }

    public Boolean isFileTransfer() {
        return file_transfer;
    }

    public boolean isForceDisconn() {
        return (force_disconn==null || !force_disconn) ? false : true;
    }

    public boolean isForceLogOff() {
		return (force_logoff==null || !force_logoff) ? false : true;
	}

	public Boolean isGatewayRelay() {
	    return gateway_relay;
	}

	public Boolean isMultiMonitor() {
	    return multi_monitor;
	}

	public Boolean isRemotePrint() {
        return remote_print;
    }

    public Boolean isRemoveRmm() {
        return rm_rmm;
    }

    public Boolean isTerminalSession() {
        return terminal_session;
    }

    public boolean isUpdatePolicy() {
		return (update_policy==null || !update_policy) ? false : true;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("BraravikCommandJson{");
		// Each field is appended only when non-null, so a payload holding only reboot=1 prints as
		// BraravikCommandJson{ reboot=1}.
		if (force_logoff!= null) {
			buffer.append("force_logoff="+force_logoff);
		}
		if (update_policy != null) {
			buffer.append(" update_policy="+update_policy);
		}
		if (force_disconn != null) {
			buffer.append(" force_disconn="+force_disconn);
		}
		if (reboot != null) {
			buffer.append(" reboot="+reboot);
		}
		if (wake_up!= null) {
			// The list is printed with its own toString, so each element's toString decides how
			// the wake-up entries appear.
			buffer.append(" wake_up="+wake_up);
		}
		if (api_tracking!= null) {
		    buffer.append(" api_tracking="+api_tracking);
		}
		if (two_step_verification != null) {
		    buffer.append("two_step_verification="+two_step_verification);
		}
		if (copy_paster != null) {
            buffer.append(" copy_paster="+copy_paster);
        }
		if (remote_print != null) {
            buffer.append(" remote_print="+remote_print);
        }
		if (file_transfer != null) {
            buffer.append(" file_transfer="+file_transfer);
        }
        if (change_uuid != null) {
            buffer.append(" change_uuid="+change_uuid);
        }
        if (auto_update != null) {
            buffer.append(" auto_update="+auto_update);
        }
        if (device_auth != null) {
            buffer.append(" device_auth="+device_auth);
        }
        if (rm_rmm != null) {
            buffer.append(" rm_rmm="+rm_rmm);
        }
		if (terminal_session != null) {
            buffer.append(" terminal_session="+terminal_session);
        }
		if (multi_monitor != null) {
		    buffer.append(" multi_monitor="+multi_monitor);
		}
		if (gateway_relay!= null) {
            buffer.append(" gateway_relay="+gateway_relay);
        }
		
		buffer.append("}");
		return buffer.toString();
	}
}
