/*
 * Simple XML binding for a user element. Its attributes, an optional flags list and an optional
 * nested notification are read into fields. Most getters return the raw strings, while getFlags
 * builds a list of plain flag texts and isActivated turns the activated text into a boolean.
 * setNotification is the only way to change a field after parsing.
 */
package com.galsario.remote.braravik2.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "user")
public class BraravikXMLUser implements Serializable {
	private static final long serialVersionUID = -717190781249153452L;

	/**
	 * The only required attribute here, so a user element without activated fails to parse.
	 */
	@Attribute
	protected String activated;

	@Attribute(required=false)
	private String created_at;

	@ElementList(required=false)
	private List<BraravikFlag> flags;

	@Element(name = "notification", required = false)
	private BraravikNotification notification;

	/**
	 * Optional primitive, so an absent registered_at reads as 0.
	 */
	@Attribute(required=false)
	private int registered_at;

	@Attribute(required=false)
	protected String relay_only;

	@Attribute(required=false)
	protected String role;

	@Attribute(required=false)
	protected String sc_uuid;

	@Attribute(required=false)
	protected String sessionpwd;
	
	@Attribute(required=false)
	protected String update_policy;
	
	@Attribute(required=false)
	protected String upgrade_streamer;

	public String getCreatedAt() {
		return created_at;
	}
	
	/**
	 * Builds a new list holding each flag's text in the same order as the flags. When flags is
	 * null or empty it returns null, not an empty list, so callers must check for null.
	 */
	public List<String> getFlags() {
		if (flags != null && flags.size() > 0) {
			List<String> tmpFlag = new ArrayList<String>();
			for (BraravikFlag f : flags) {
				tmpFlag.add(f.getFlag());
			}
			return tmpFlag;
		} else
			return null;
	}
	
	/**
	 * Returns the parsed flag objects themselves, which may be null. This differs from getFlags,
	 * which only gives their text.
	 */
	public List<BraravikFlag> getFullFlags() {
		return flags;
	}
	
	public BraravikNotification getNotification() {
		return notification;
	}

	public int getRegisteredAt() {
		return registered_at;
	}
	
	public String getRelayOnly() {
		return relay_only;
	}
	
	public String getRole() {
		return role;
	}

	public String getSCUUId() {
		return sc_uuid;
	}

	public String getSessionPassword() {
		return sessionpwd;
	}
	
	public String getUpdatePolicy() {
		return update_policy;
	}
	
	public String getUpgradeStreamer() {
		return upgrade_streamer;
	}
	
	/**
	 * Case-sensitive, unlike the equalsIgnoreCase checks elsewhere, so "YES" gives false. A null
	 * activated throws NullPointerException here.
	 */
	public boolean isActivated() {
		return activated.equals("yes");
	}

	/**
	 * Replaces the parsed notification, so the object no longer reflects its source XML after this
	 * call.
	 */
	public void setNotification(BraravikNotification notification) {
		this.notification = notification;
	}
}
