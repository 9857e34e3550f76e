/*
 * Simple XML binding for a single token element. Five required attributes are read into fields and
 * returned unchanged; kind and status must parse as ints.
 */
package com.galsario.remote.braravik2.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class BraravikServiceTokenXML implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@Attribute
	private String code;
	
	@Attribute
	private String created_at;
	
	@Attribute
	private int kind;
	
	/**
	 * The XML attribute is named id, while the Java side calls it serviceId.
	 */
	@Attribute(name = "id")
	private String serviceId;
	
	@Attribute
	private int status;
	
	public String getCode() {
		return code;
	}
	
	public String getCreated_at() {
		return created_at;
	}
	
	public int getKind() {
		return kind;
	}
	
	public String getServiceId() {
		return serviceId;
	}
	
	public int getStatus() {
		return status;
	}
}
