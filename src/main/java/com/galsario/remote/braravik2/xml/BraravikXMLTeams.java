/*
 * Simple XML binding for a teams root. It holds required spid and stb_permission attributes plus
 * team elements placed directly under it, with the permission exposed as a boolean.
 */
package com.galsario.remote.braravik2.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "teams")
public class BraravikXMLTeams implements Serializable {
	private static final long serialVersionUID = 1L;

	@Attribute(name = "spid")
	private String spid;

	@Attribute(name = "stb_permission")
	private String stb_permission;

	@ElementList(inline = true, required=false)
	private List<BraravikXMLTeam> teams;

	public String getSpid() {
		return spid;
	}

	/**
	 * True only for "yes" in any letter case; any other text gives false.
	 */
	public boolean getStb_permission() {
		return "yes".equalsIgnoreCase(stb_permission);
	}

	public List<BraravikXMLTeam> getTeams() {
		return teams;
	}
}
