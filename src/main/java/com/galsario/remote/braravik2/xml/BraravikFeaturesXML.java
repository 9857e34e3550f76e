/*
 * Holds feature elements that sit directly under the root with no wrapping list element; the list
 * itself is optional.
 */
package com.galsario.remote.braravik2.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class BraravikFeaturesXML
{
	@ElementList(inline = true, required = false)
	private List<BraravikFeatureXML> list;
	
	public List<BraravikFeatureXML> getFeatureList()
	{
		return list;
	}
}
