package com.galsario.remote.braravik2.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="security")
public class BraravikPolicySecurityXML
{
	/**
	 * Required element, so a security block without it fails to read.
	 */
	@Element
	private int src_save_password;

	@Element(required = false)
	private Integer anti_capture;

	public int getPasswordFlag()
	{
		return src_save_password;
	}

	public boolean isEnableAntiCapture() {
		if (anti_capture == null) {
			// if omit anti_capture field, it means disable the anti screen capture
			return false;
		} else {
			// Only 1 enables it; any other value disables it.
			return anti_capture == 1;
		}

	}
}
