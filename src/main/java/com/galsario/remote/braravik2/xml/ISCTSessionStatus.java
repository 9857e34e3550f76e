/*
 * Simple XML binding for a Session element. Seven child elements are read as strings; three of
 * them have getters, and toString prints six of them in one line.
 */
package com.galsario.remote.braravik2.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="Session")
public class ISCTSessionStatus implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * The only optional element. The other six must be present for the session to parse.
	 */
	@Element(name="ExtendedStatus", required=false)
	private String extendedStatus;

	@Element(name="Id")
	private String id;

	@Element(name="KeepAlivePeriod")
	private String keepAlivePeriod;
	
	@Element(name="LastKAReceived")
	private String lastKADate;

	@Element(name="LastStateChange")
	private String lastSTChangeDate;
	
	@Element(name="Status")
	private String status;

	@Element(name="WakeableIn")
	private String wakeableIn;

	public String getExtendedStatus() {
		return extendedStatus;
	}

	public String getKeepAlivePeriod() {
		return keepAlivePeriod;
	}

	public String getStatus() {
		return status;
	}
	
	@Override
	public String toString(){
		// Each part starts with a space and absent values print as "null". Id is left out.
		return new StringBuffer()
			.append(" Status:"+status)
			.append(" ExtendedStatus:"+extendedStatus)
			.append(" KeepAlivePeriod:"+keepAlivePeriod)
			.append(" LastKAReceived:"+lastKADate)
			.append(" LastStateChange:"+lastSTChangeDate)
			.append(" WakeableIn:"+wakeableIn)
			.toString();
	}
}
