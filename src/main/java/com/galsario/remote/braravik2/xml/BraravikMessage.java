/*
 * Pairs a required user element with a required notification element; the class declares no
 * accessors.
 */
package com.galsario.remote.braravik2.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BraravikMessage {
	@Element
	private BraravikXMLUser user;

	@Element
	private BraravikNotification notification;
}
