/*
 * Maps one flag: getFlag returns its required name attribute, and getFlagContent returns its
 * optional text, which is null when absent.
 */
package com.galsario.remote.braravik2.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root
public class BraravikFlag {
	@Text(required = false)
	private String content;
	
	@Attribute
	private String name;
	
	public String getFlag()
	{
		return name;
	}
	
	public String getFlagContent()
	{
		return content;
	}
}
