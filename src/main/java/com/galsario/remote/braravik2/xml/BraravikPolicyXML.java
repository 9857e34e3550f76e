/*
 * Maps a policy element with a required version attribute and optional security and setting
 * children. The convenience getters fall back when a child is missing: frame rate and session idle
 * give 0, and getSavePassword gives 1. Otherwise they pass through the child's value.
 */
package com.galsario.remote.braravik2.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="policy")
public class BraravikPolicyXML
{
	@Attribute(required = false)
	protected String name;
	
	@Attribute
	protected String version;
	
	@Element(required = false)
	protected BraravikPolicySecurityXML security;
	
	@Element(required = false)
	protected BraravikPolicySettingXML setting;

	public int getFrameRate()
	{
		return (setting == null) ? 0:setting.getFrameRate();
	}
	
	public BraravikPolicySecurityXML getPolicySecurity()
	{
		return security;
	}
	
	public BraravikPolicySettingXML getPolicySetting()
	{
		return setting;
	}

	public int getSavePassword()
	{
		return (security == null) ? 1:security.getPasswordFlag();
	}
	
	public int getSessionIdle()
	{
		return (setting== null) ? 0:setting.getSessionIdle();
	}
}
