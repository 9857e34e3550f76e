/*
 * Simple XML binding for a root element holding an optional connectpwd attribute and any number of
 * relay elements placed directly under it, each read into a BraravikRelayXML and exposed through
 * two getters.
 */
package com.galsario.remote.braravik2.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class BraravikRelaysXML {
	@Attribute(required=false)
	private String connectpwd;

	@ElementList(required=false, inline=true)
	private List<BraravikRelayXML> list;

	public String getConnectPWD() {
		return connectpwd;
	}
	
	public List<BraravikRelayXML> getRelayList() {
		return list;
	}
}
