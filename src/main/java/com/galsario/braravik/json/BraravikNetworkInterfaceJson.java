package com.galsario.braravik.json;

/**
 * One network interface of the device, as the server record lists it.
 */
public class BraravikNetworkInterfaceJson {
	public enum Type {
		LAN, RELAY, WLAN
	}

	private String kind;
	private String ip_addr;
	private String mac_addr;
	private String name;
	private Integer port;

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getIpAddr() {
		return ip_addr;
	}

	public void setIpAddr(String ipAddr) {
		this.ip_addr = ipAddr;
	}

	public String getMacAddr() {
		return mac_addr;
	}

	public void setMacAddr(String macAddr) {
		this.mac_addr = macAddr;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPort() {
		return port == null ? 0 : port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
