/*
 * Simple XML binding for a token list root. It holds required spid and srs attributes plus token
 * children, each parsed as a BraravikServiceTokenXML and handed back through getTokens.
 */
package com.galsario.remote.braravik2.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class BraravikServiceTokenListXML {
	@Attribute
	private String spid;
	
	@Attribute
	private String srs;

	/**
	 * Each inline <token> child maps to one BraravikServiceTokenXML.
	 */
	@ElementList(entry = "token", inline = true)
	private List<BraravikServiceTokenXML> tokens;
	
	public String getSpid() {
		return spid;
	}
	
	public String getSrs() {
		return srs;
	}
	
	public List<BraravikServiceTokenXML> getTokens() {
		return tokens;
	}
}
