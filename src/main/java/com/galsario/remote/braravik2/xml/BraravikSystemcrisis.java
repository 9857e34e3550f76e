package com.galsario.remote.braravik2.xml;

import org.simpleframework.xml.Root;

/**
 * Adds no fields; only binds BraravikNotification to the "systemcrisis" element name.
 */
@Root(name = "systemcrisis")
public class BraravikSystemcrisis extends BraravikNotification {

}
