/*
 * Holds the group entries inside a required wrapping element named groups; reading fails when that
 * element is missing.
 */
package com.galsario.remote.braravik2.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class BraravikGroupsXML
{
	@ElementList
	private List<BraravikGroupXML> groups;
	
	public List<BraravikGroupXML> getGroups()
	{
		return groups;
	}
}
