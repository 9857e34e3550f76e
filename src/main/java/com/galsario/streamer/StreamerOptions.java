package com.galsario.streamer;

/**
 * Mutable holder with public fields; no validation is done on assignment.
 */
public class StreamerOptions {
	public int forceAuth;
	public int minPort;
	public int maxPort;
	
	public String userSecurityCode;
	public String sessionId;
	public String srsUuid;
	public String scUuid;
	
	public String sharingToken;
	public String rmmPassword;
	public String relayHost;
	public String relayPort;
	
	public boolean enableInet;
	public boolean enableInetSsl;
	public boolean enableFileTransfer;
	
	public String displayName;
	
	public void disableFileTransfer(){
		enableFileTransfer = false;
	}
	
	/**
	 * minPort and maxPort both default to 6783, a one-port range. userSecurityCode, sessionId,
	 * relayHost and relayPort keep Java's null default.
	 */
	public StreamerOptions(){
		this.minPort = 6783;
		this.forceAuth = 0;
		this.maxPort = 6783;
		this.srsUuid = null;
		this.scUuid = null;
		this.displayName = null;
		this.sharingToken = null;
		this.rmmPassword = null;
		this.enableInet = false;
		this.enableInetSsl = false;
		this.enableFileTransfer = false;
	}
	
	/**
	 * With log true the output includes tokens, the security code and the password; false leaves
	 * them out. The hash prefix tells instances apart.
	 */
	public String toDebugString(final boolean log){
		final StringBuffer sb = new StringBuffer();
		sb.append("<");
		sb.append(Integer.toHexString(hashCode()));
		
		if(log){
			sb.append(" srs_uuid:[" + srsUuid + "]");
			sb.append(" sc_uuid:[" + scUuid + "]");
			sb.append(" sharingToken:[" + sharingToken + "]");
			sb.append(" userSecurityCode:[" + userSecurityCode + "]");
			sb.append(" rmm_pwd:[" + rmmPassword + "]");
		}
		
		sb.append(" forceAuth:[" + forceAuth + "]");
		sb.append(" display_name:[" + displayName + "]");
		sb.append(" enable_inet:[" + enableInet + "]");
		sb.append(" enable_inet_ssl:[" + enableInetSsl + "]");
		sb.append(" enable_filetransfer:[" + enableFileTransfer + "]");
		sb.append(">");
		return sb.toString();
	}
	
	/**
	 * Always includes the sensitive fields.
	 */
	@Override
	public String toString(){
		return toDebugString(true);
	}
}
