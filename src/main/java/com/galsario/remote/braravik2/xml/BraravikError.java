/*
 * Holds the text content of one error element, which getErrorMsg returns unchanged.
 */
package com.galsario.remote.braravik2.xml;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name="error")
public class BraravikError
{
	@Text
	private String error;
 
	public String getErrorMsg()
	{
		return error;
	}
}
