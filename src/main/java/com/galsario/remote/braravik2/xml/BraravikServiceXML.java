/*
 * Simple XML binding for a service element. It nests optional info and server children and carries
 * a required kind and token plus an optional id and status, all returned by plain getters.
 */
package com.galsario.remote.braravik2.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BraravikServiceXML implements Serializable {
	private static final long serialVersionUID = 1L;

	@Element(required = false)
	private BraravikServiceInfoXML info;

	@Attribute
	private int kind;
	
	@Element(required = false)
	private BraravikServerXML server;
	
	/**
	 * Optional primitive: a missing id leaves serviceId at 0, so 0 cannot be told apart from an
	 * explicit "0".
	 */
	@Attribute(name = "id", required = false)
	private int serviceId;
	
	@Attribute(required = false)
	private int status;
	
	@Attribute
	private String token;
	
	public BraravikServiceInfoXML getInfo() {
		return info;
	}
	
	public int getKind() {
		return kind;
	}
	
	public BraravikServerXML getServer() {
		return server;
	}
	
	public int getServiceId() {
		return serviceId;
	}
	
	public int getStatus() {
		return status;
	}
	
	public String getToken() {
		return token;
	}
}
