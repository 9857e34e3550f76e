/*
 * Simple XML binding that gathers the text of each token element sitting directly under the root
 * into a list of strings, returned as is by getToken.
 */
package com.galsario.remote.braravik2.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class BraravikServiceSuggestionXML implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@ElementList(entry = "token", inline = true)
	private List<String> tokens;
	
	public List<String> getToken() {
		return tokens;
	}
}
