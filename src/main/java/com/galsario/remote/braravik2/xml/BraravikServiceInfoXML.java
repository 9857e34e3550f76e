/*
 * Simple XML binding for a service's descriptive details, read from optional child elements and
 * returned unchanged by plain getters.
 */
package com.galsario.remote.braravik2.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BraravikServiceInfoXML implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@Element(required = false)
	private String credential;
	
	@Element(required = false)
	private String desc;
	
	/**
	 * Declared optional but primitive, so an absent duration element leaves it at 0.
	 */
	@Element(required = false)
	private int duration;
	
	@Element(required = false)
	private String host;

	@Element(required = false)
	private String name;
	
	@Element(required = false)
	private String start_time;
	
	public String getCredential() {
		return credential;
	}
	
	public String getDesc() {
		return desc;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public String getHost() {
		return host;
	}
	
	public String getName() {
		return name;
	}
	
	public String getStart_time() {
		return start_time;
	}
}
