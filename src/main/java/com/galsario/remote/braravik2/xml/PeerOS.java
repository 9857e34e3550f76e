/*
 * Peer operating systems. Transforms maps each constant to and from its ordinal, so the
 * declaration order fixes the numbers used in XML.
 */
package com.galsario.remote.braravik2.xml;

public enum PeerOS {
	Undefined, iOS, Android, Windows, MacOSX, BlackBerry, Linux
}
