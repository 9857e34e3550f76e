/*
 * Maps a contact element that describes one network endpoint. kind, name and port are required
 * attributes; the others are optional and null when absent. Values come back unchanged, except
 * that getMacAddr turns the hex text into bytes and useAPIAddr turns a string flag into a boolean.
 */
package com.galsario.remote.braravik2.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class BraravikContact implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	@Attribute(required = false)
	private String addr			= null;
	@Attribute(required = false)
	private String fqdn			= null;
	@Attribute(required = false)
	private String key			= null;
	@Attribute
	private String kind;
	@Attribute(required = false)
	private String macaddr		= null;
	@Attribute(required = false)
	private String mask			= null;
	@Attribute
	private String name;
	@Attribute
	private int port;
	// whether the API address should be used
	@Attribute(required = false)
	private String useapiaddr	= null;
	
	// parses pairs of hex digits; a trailing odd digit is ignored
	private static byte[] hexStringToByteArray(String s)  throws NumberFormatException
	{
	    int count = s.length() / 2;
	    byte[] data = new byte[count];
	    for (int i = 0; i < count; i++) {
	        int offset = i * 2;
	        data[i] = Integer.valueOf(s.substring(offset, offset + 2), 16).byteValue();
	    }
	    return data;
	}
	
	public String getAddr()
	{
		return addr;
	}
	
	public String getFqdn()
	{
		return fqdn;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public String getKind()
	{
		return kind;
	}

	public byte[] getMacAddr()
	{
		// Colons are stripped before parsing, so "00:1A:2B:3C:4D:5E" gives the six bytes 0x00,
		// 0x1A, 0x2B, 0x3C, 0x4D and 0x5E. An absent attribute gives six zero bytes, and a non-hex
		// pair throws NumberFormatException. The length is not checked, so eight hex digits give
		// four bytes.
		return (macaddr != null) ? hexStringToByteArray(macaddr.replaceAll(":", "")) : new byte[6];
	}
	
	public String getMask()
	{
		return mask;
	}

	public String getName() {
		return name;
	}

	public int getPort()
	{
		return port;
	}

	public boolean useAPIAddr()
	{
		// True only for the text "1"; values such as "true", "yes" or "2" give false.
		return (useapiaddr != null && "1".equalsIgnoreCase(useapiaddr));
	}
}
