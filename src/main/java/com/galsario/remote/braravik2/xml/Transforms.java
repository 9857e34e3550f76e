/*
 * Builds a Simple XML RegistryMatcher that binds three attribute types to string converters.
 * PeerOS goes to and from its ordinal, HardwareAddr to and from hex text, and Inet4Address to and
 * from dotted text. The matcher must be handed to the serializer for these fields to convert.
 */
package com.galsario.remote.braravik2.xml;

import java.net.Inet4Address;

import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

public class Transforms {

	public static RegistryMatcher getMatcher() {
		RegistryMatcher matcher = new RegistryMatcher();
		matcher.bind(PeerOS.class, EndpointOS_Transform.class);
		matcher.bind(HardwareAddr.class, HardwareAddr_Transform.class);
		matcher.bind(Inet4Address.class, Inet4Address_Transform.class);

		return matcher;
	}

	public static class EndpointOS_Transform implements Transform<PeerOS> {
		/**
		 * Cached once, since values() builds a new array on each call.
		 */
		static final PeerOS[] VALUES = PeerOS.values();

		@Override
		public PeerOS read(String s) throws Exception {
			// The text is used as an index, so "3" gives Windows. A number outside 0..6 throws
			// ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
			return VALUES[Integer.parseInt(s)];
		}

		@Override
		public String write(PeerOS endpointOS) throws Exception {
			return Integer.toString(endpointOS.ordinal());
		}

	}

	public static class HardwareAddr_Transform implements Transform<HardwareAddr> {

		@Override
		public HardwareAddr read(String s) throws Exception {
			// Delegates to the string constructor, so anything other than exactly 12 hex digits
			// throws.
			return new HardwareAddr(s);
		}

		@Override
		public String write(HardwareAddr hardwareAddr) throws Exception {
			return hardwareAddr.toString();
		}

	}

	public static class Inet4Address_Transform implements Transform<Inet4Address> {
		@Override
		public Inet4Address read(String s) throws Exception {
			// An IPv6 literal resolves to an Inet6Address and fails the cast with
			// ClassCastException. A host name rather than a literal may trigger a name lookup.
			return (Inet4Address) Inet4Address.getByName(s);
		}

		@Override
		public String write(Inet4Address inet4Address) throws Exception {
			return inet4Address.getHostAddress();
		}

	}
}
