/*
 * Maps one info notice. kind, no, severity and until are required attributes, text is a required
 * child element and link an optional one; all are kept as raw strings.
 */
package com.galsario.remote.braravik2.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BraravikInfo {
	@Attribute(name = "kind")
	private String kind;

	@Element(name = "link", required = false)
	private String link;

	@Attribute(name = "no")
	private String no;

	@Attribute(name = "severity")
	private String severity;

	@Element(name = "text")
	private String text;

	@Attribute(name = "until")
	private String until;

	public String getKind() {
		return kind;
	}

	public String getLink() {
		return link;
	}

	public String getNo() {
		return no;
	}

	public String getSeverity() {
		return severity;
	}

	public String getText() {
		return text;
	}

	public String getUntil() {
		return until;
	}
}
