package com.galsario.braravik.json;

/**
 * The body of a server registration: {"server":{..}}.
 */
public class BraravikServerNodeJson {
	private BraravikServerJson server;

	public BraravikServerJson getServer() {
		return server;
	}

	public void setServer(BraravikServerJson server) {
		this.server = server;
	}
}
