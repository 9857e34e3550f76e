/*
 * Collects inline error elements and an optional flags list from an error response. getErrorMsg
 * and getFlags rebuild string lists from the parsed objects on every call and reuse one cached
 * list each, so a list returned earlier is cleared and refilled by the next call. Both return null
 * when nothing was parsed or the list is empty.
 */
package com.galsario.remote.braravik2.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class BraravikErrors {
	@ElementList(inline = true, required = false)
	private List<BraravikError> error;

	/**
	 * Not mapped to XML; it only caches the result of getErrorMsg, as errorFlags does for
	 * getFlags.
	 */
	private List<String> errorMsg;

	@ElementList(required = false)
	private List<BraravikFlag> flags;
	private List<String> errorFlags;

	public List<String> getErrorMsg() {
		if (error != null && error.size() > 0)
		{
			if (errorMsg == null)
				errorMsg = new ArrayList<String>();
			else
				errorMsg.clear();
			for (BraravikError err : error)
				errorMsg.add(err.getErrorMsg());
		}
		else
			return null;
		
		return errorMsg;
	}
	
	public List<String> getFlags()
	{
		if (flags != null && flags.size() > 0)
		{
			if (errorFlags == null)
				errorFlags = new ArrayList<String>();
			else
				errorFlags.clear();
			for (BraravikFlag fl : flags)
				errorFlags.add(fl.getFlag());
		}
		else
			return null;
		return errorFlags;
	}
	
	/**
	 * Returns the parsed flag objects, including each flag's text content, which getFlags leaves
	 * out.
	 */
	public List<BraravikFlag> getFullFlags()
	{
		return flags;
	}
}
