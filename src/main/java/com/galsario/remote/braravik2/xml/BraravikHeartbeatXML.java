/*
 * Describes the server heartbeat document: an event code, a name, uptime, an auth flag, the OS,
 * interface contacts, session details, capability bits and a serial number. @Order fixes the order
 * in which the listed elements are written. The session details are written as one text element
 * produced by SessionConnInfoXML.toString. That element is ignored on read, so sessionInfo is only
 * ever set from code.
 */
package com.galsario.remote.braravik2.xml;

import java.net.Inet4Address;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order(elements={"asynchb", "name", "uptime", "force_auth", "os", "contact"})
@Root(name = "server")
public class BraravikHeartbeatXML
{
	@Root(name = "contact")
	public static class InterfaceContactXML
	{
		public enum Type {
			LAN,
			RELAY,
			WLAN,
		}
		@Attribute(name = "kind")
		public Type eType;
		@Attribute(name = "addr")
		public Inet4Address mAddress;
		@Attribute(name = "macaddr", required = false)
		public HardwareAddr mHardwareAddr;
		@Attribute(name = "name")
		public String name;
		@Attribute(name = "port")
		public int port;
	}

	// Written by constant name inside asynchb, so the text is exactly init, ifcfg, conn, disconn,
	// synchb or shutdown.
	public enum Code
	{
		init(),
		ifcfg(),
		conn(),
		disconn(),
		synchb(),
		shutdown(),
	}
	
	@Element(name="asynchb", required=false)
	public Code eCode;
	
	@Element(name="name", required=false)
	public String mName;

	@Element(required=false)
	public Integer force_auth;
	
	// A primitive, so it is never null and is 0 when unset, whereas the boxed force_auth and
	// capability can be null.
	@Element(required=false)
	public long uptime;
	
	public static class SessionConnInfoXML
	{
		public int conntype;
		public String s_uuid;
		public String s_ver;
		public String s_os;
		public String s_name;
		public String c_udid;
		public String c_os;
		public String c_ver;
		public String c_name;
		public String c_spid;
		
		@Override
		public String toString()
		{
			// Builds comma-separated key=value pairs with the client fields first and both names
			// in double quotes, for example conntype=1,c_udid=u,...,c_name="Tab",...,c_spid=p.
			// Unset fields print as null.
			StringBuffer sb = new StringBuffer();
			sb.append("conntype=" + conntype + ",")
				.append("c_udid=" + c_udid + ",")
				.append("c_os=" + c_os + ",")
				.append("c_ver=" + c_ver + ",")
				.append("c_name=\"" + c_name + "\",")
				.append("s_uuid=" + s_uuid + ",")
				.append("s_ver=" + s_ver + ",")
				.append("s_os=" + s_os + ",")
				.append("s_name=\"" + s_name + "\",")
				.append("c_spid=" + c_spid);
			
			return sb.toString();
		}
	}
	
	// The getter and setter together form the sessioninfo element property. This getter supplies
	// the text and returns null when sessionInfo is unset.
	@Element(name = "sessioninfo", required=false)
	public String getSessionInfo()
	{
		return (sessionInfo != null) ? sessionInfo.toString():null;
	}

	@Element(name = "sessioninfo", required=false)
	public void setSessionInfo(String sessionInfoStr)
	{
		// do nothing
	}

	// Has no annotation, so it is not mapped directly and is reached only through the sessioninfo
	// getter.
	public SessionConnInfoXML sessionInfo;
	
	// A bit set built from the CAP_ constants; for example, file transfer plus local relay is 1|4
	// = 5.
	@Element(name = "capability", required = false)
	public Integer capability;
	public final static int CAP_FILE_TRANSFER		= 0x00000001;
	public final static int CAP_ONE_TO_MANY 		= 0x00000002;
	public final static int CAP_LOCAL_RELAY			= 0x00000004;

	@Element(name = "os", required = false)
	public PeerOS eOS;

	// Written as a contact element that wraps one ip element per interface; inside this list the
	// entry name ip is used instead of the class's contact root name.
	@ElementList(entry = "ip", name = "contact", required = false)
	public ArrayList<InterfaceContactXML> contacts;

	@Element(name = "serialnumber", required = false)
	public String serialNumber;
}
