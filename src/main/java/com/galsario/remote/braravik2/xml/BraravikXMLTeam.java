/*
 * Simple XML binding for a team element. Its six required attributes are stored as raw strings,
 * with no number or flag conversion, and returned unchanged.
 */
package com.galsario.remote.braravik2.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="team")
public class BraravikXMLTeam implements Serializable{
	private static final long serialVersionUID = 1L;
	
	@Attribute(name = "id")
	protected String id;
	
	@Attribute(name = "name")
	protected String name;
	
	@Attribute(name = "owner")
	protected String owner;
	
	/**
	 * Kept as text even though the name suggests a quantity; callers must parse it themselves.
	 */
	@Attribute(name = "time_left")
	protected String time_left;
	
	@Attribute(name = "user_role")
	protected String user_role;
	
	@Attribute(name = "user_status")
	protected String user_status;
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getOwner() {
		return owner;
	}
	
	public String getTime_left() {
		return time_left;
	}
	
	public String getUser_role() {
		return user_role;
	}
	
	public String getUser_status() {
		return user_status;
	}
}
