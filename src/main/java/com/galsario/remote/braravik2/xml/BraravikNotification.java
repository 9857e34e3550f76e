/*
 * Wraps one required info element, which getInfo returns.
 */
package com.galsario.remote.braravik2.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BraravikNotification {

	@Element(name = "info")
	private BraravikInfo info;

	public BraravikInfo getInfo() {
		return info;
	}
}
