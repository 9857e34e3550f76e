/*
 * Maps a setting element with optional framerate and session_idle children. Each stays 0 when
 * omitted, so 0 also stands for "not set".
 */
package com.galsario.remote.braravik2.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="setting")
public class BraravikPolicySettingXML
{
	@Element(required = false)
	private int framerate = 0;
	
	@Element(required = false)
	private int session_idle = 0;
	
	public int getFrameRate()
	{
		return framerate;
	}
	
	public int getSessionIdle()
	{
		return session_idle;
	}
}
