/*
 * Wraps the relay description under a single relay_info key. The description holds an address, a
 * host name, a port and four relay key strings, all read back through getters only.
 */
package com.galsario.braravik.json;

public class BraravikRelayInfoJson {
	private BraravikRelayJson relay_info;
	
	public BraravikRelayJson getRelayInfo() {
		return relay_info;
	}
	
	public static class BraravikRelayJson {
		private String ip_addr;
		private String fqdn;
		private Integer port;
		private String relay_key_smx;
		private String relay_key_srs;
		private String relay_key_smc;
		private String relay_key_src;
	
		public String getFqdn() {
			return fqdn;
		}
	
		public String getIpAddr() {
			return ip_addr;
		}
	
		public int getPort() {
			// A missing port reads as 0 instead of null, so callers cannot tell an absent port
			// from an explicit 0.
			return (port == null) ? 0 : port;
		}
		
		public String getRelayKeySmc() {
			return relay_key_smc;
		}
		
		public String getRelayKeySmx() {
			return relay_key_smx;
		}
		
		public String getRelayKeySrc() {
			return relay_key_src;
		}
		
		public String getRelayKeySrs() {
			return relay_key_srs;
		}
	}
	
}
