/*
 * Maps heartbeat option attributes, of which only version is required. An absent int attribute
 * leaves its field at 0, and an absent encryption leaves null, so a callee cannot tell a 0 that
 * was sent from a missing value. The getters return the fields unchanged.
 */
package com.galsario.remote.braravik2.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class BraravikHeartbeatOptions {
	@Attribute(required = false)
	private int hb_session_period;
	@Attribute(required = false)
	private int hb_relay_period;
	@Attribute(required = false)
	private int hb_period;
	@Attribute(required = false)
	private String encryption;
	@Attribute(required = false)
	private int xfirewall;
	@Attribute(required = false)
	private int relogin = 0;
	@Attribute(required = false)
	private int update_policy = 0;
	@Attribute
	private String version;
	@Attribute(required = false)
	private int session_id;

	public String getEncryption() {
		return encryption;
	}

	public int getHb_period() {
		return hb_period;
	}

	public int getHb_relay_period() {
		return hb_relay_period;
	}

	public int getHb_session_period() {
		return hb_session_period;
	}

	public int getRelogin() {
		return relogin;
	}

	public int getSession_id() {
		return session_id;
	}

	public int getUpdate_policy() {
		return update_policy;
	}

	public String getVersion() {
		return version;
	}

	public int getXfirewall() {
		return xfirewall;
	}
}
