package com.galsario.braravik.json;

/**
 * Log upload reply data: where to put the log and the code of the session it belongs to.
 */
public class BraravikUploadLogJson {
	private String session_code;
	private String upload_url;

	public String getSessionCode() {
		return session_code;
	}

	public String getUploadUrl() {
		return upload_url;
	}
}
