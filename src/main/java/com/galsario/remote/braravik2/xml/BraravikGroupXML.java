/*
 * Maps a group element. id and name are required attributes, rdptype and uuid are optional and
 * null when absent, and each getter returns its raw string.
 */
package com.galsario.remote.braravik2.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="group")
public class BraravikGroupXML
{
	@Attribute
	protected String id;
	@Attribute
	protected String name;
	@Attribute(required=false)
	protected String rdptype;
	@Attribute(required=false)
	protected String uuid;
	
	public String getID()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getRdptype()
	{
		return rdptype;
	}

	public String getUuid()
	{
		return uuid;
	}

}
