/*
 * Maps a relay element in which only port is required; fqdn, ip, ip_addr, key, src_key and srskey
 * stay null when absent. ip and ip_addr are separate attributes, read by getIP and getIpAddr.
 * setIpAddr and setPort let code replace parsed values, and the Serializable form carries them
 * under a fixed serialVersionUID.
 */
package com.galsario.remote.braravik2.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="relay")
public class BraravikRelayXML implements Serializable
{
	private static final long serialVersionUID = 1L;
	@Attribute(required=false)
	private String fqdn			= null;
	@Attribute(required=false)
	private String key			= null;
	@Attribute
	private int port;
	@Attribute(required=false)
	private String src_key		= null;
	@Attribute(required=false)
	private String srskey		= null;
	@Attribute(required=false)
	private String ip     		= null;
	@Attribute(required=false)
	private String ip_addr     	= null;
	@Attribute(name="useapiaddr", required=false)
	private Integer useapiaddr	= null;

	public String getFqdn()
	{
		return fqdn;
	}
	
	public String getIP()
	{
		return ip;
	}
	
	public String getIpAddr()
	{
		return ip_addr;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public String getSrcKey()
	{
		return src_key;
	}
	
	public String getSrsKey()
	{
		return srskey;
	}
	
	public boolean isUseApiAddr()
	{
		// Any positive value enables it. Absent, 0 or negative gives false, unlike BraravikContact,
		// which needs the text "1".
		return (useapiaddr != null && useapiaddr > 0);
	}
	
	/**
	 * Overwrites only ip_addr; getIP still returns the parsed ip attribute.
	 */
	public void setIpAddr(String _ipAddr)
	{
		ip_addr = _ipAddr;
	}
	
	public void setPort(int _port)
	{
		port = _port;
	}
}
