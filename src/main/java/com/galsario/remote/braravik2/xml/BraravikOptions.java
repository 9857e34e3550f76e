/*
 * Maps option attributes. encryption, fps and xfirewall are required, while relogin and
 * update_policy are optional and stay 0 when omitted. The getters return the values unchanged.
 */
package com.galsario.remote.braravik2.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class BraravikOptions
{
	@Attribute
	private String encryption;
	@Attribute
	private int fps;
	@Attribute
	private int xfirewall;
	@Attribute(required = false)
	private int relogin = 0;
	@Attribute(required = false)
	private int update_policy = 0;

	public String getEncryption()
	{
		return encryption;
	}

	public int getFps()
	{
		return fps;
	}

	public int getRelogin() { return relogin; }

	public int getUpdatePolicy() { return update_policy; }

	public int getXfirewall()
	{
		return xfirewall;
	}
}
