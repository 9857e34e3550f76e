package com.galsario.braravik.json;

/**
 * Event reply data: {"event_code":{..}}.
 */
public class BraravikEventJson {
	private BraravikEventCodeJson event_code;

	public BraravikEventCodeJson getEventCode() {
		return event_code;
	}

	public static class BraravikEventCodeJson {
	}
}
