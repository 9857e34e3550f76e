/*
 * Simple XML binding for a root listing servers. It holds required options and servers elements
 * plus optional groups and shared_servers lists, each returned by a getter.
 */
package com.galsario.remote.braravik2.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class BraravikStreamersXML {
	@Element
	private BraravikOptions options;

	/**
	 * Required, so a document without a servers element fails to parse. This differs from groups
	 * and shared_servers, whose getters can return null.
	 */
	@ElementList
	private List<BraravikServerXML> servers;
	
	@ElementList(required=false)
	private List<BraravikGroupXML> groups;

	@ElementList(required=false)
	private List<BraravikServerXML> shared_servers;

	public List<BraravikGroupXML> getGroups() {
		return groups;
	}
	
	public BraravikOptions getOptions() {
		return options;
	}
	
	public List<BraravikServerXML> getServers() {
		return servers;
	}

	public List<BraravikServerXML> getSharedServers() {
		return shared_servers;
	}
}
