/*
 * Simple XML binding for one server entry: its attributes and contacts list are read into private
 * fields, and the getters hand some back as text while turning others into ints or booleans. The
 * numeric getters fall back to a default when the text does not parse, and the yes/up flags
 * compare without regard to letter case. Meeting is kept as a nullable Integer, so isMeeting can
 * report an absent attribute as null instead of false.
 */
package com.galsario.remote.braravik2.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class BraravikServerXML implements Serializable {
	private static final long serialVersionUID = 1L;

	@Attribute(required = false)
	private int capability;

	/**
	 * Unlike most of the collections in this package, contacts has no required=false, so an entry
	 * without a contacts element fails to parse.
	 */
	@ElementList
	private List<BraravikContact> contacts;
	
	@Attribute
	private String force_auth;
	
	@Attribute
	private String id;
	
	@Attribute
	private String max_encryption;
	
	@Attribute(required = false)
	private String mode;
	
	@Attribute(required = false)
	private Integer meeting;
	
    /**
     * A required primitive attribute, so the text must parse as an int for the entry to load at
     * all.
     */
    @Attribute
    private int latestheartbeat;

	@Attribute
	private String name;
	
	@Attribute
	private String os;
	
	@Attribute(required = false)
	private String port;
	
	@Attribute
	private String status;
	
	@Attribute(required = false)
	private String pubip;
	
	@Attribute(required = false)
	private String rdptype;
	
	@Attribute(required = false)
	private String remotewake;
	
	@Attribute(required = false)
	private String srskey;
	
	@Attribute
	private String uuid;

	@Attribute(required = false)
	private String shared_token;

	public int getCapability() {
		return capability;
	}
	
	public List<BraravikContact> getContacts() {
		return contacts;
	}
	
    /**
     * Any failure, including a null force_auth, yields 0. For example "2" gives 2, and "abc" or a
     * missing attribute gives 0, so 0 cannot be told apart from a literal "0".
     */
    public int getForceAuth() {
    	int iP = 0;
    	try {
    		iP = Integer.parseInt(force_auth);
    	} catch (Exception ex) {}
    	
    	return iP;
    }
    
    public String getId() {
    	return id;
    }
    
    public int getLatestHeartbeat() {
    	return latestheartbeat;
    }
    
    public String getMaxEncryption() {
    	return max_encryption;
    }
    
    public Integer getMeeting() {
    	return meeting;
    }
    
    public String getMode() {
    	return mode;
    }
    
    public String getName() {
    	return name;
    }
    
    /**
     * Uses -1 rather than 0 when os does not parse, so an unparsable value stays distinct from a
     * parsed 0. Integer.parseInt(null) throws NumberFormatException, so a missing os also lands
     * here and gives -1.
     */
    public int getOs() {
    	int iOS = -1;
    	try {
    		iOS = Integer.parseInt(os);
    	} catch (NumberFormatException ex) {}
    	
    	return iOS;
    }
    
	public String getPublicIp() {
		return pubip;
	}
	
    /**
     * A missing or non-numeric port gives 0. For example "5938" gives 5938, and "" gives 0.
     */
    public int getPublicPort() {
    	int iPort = 0;
    	try {
    		iPort = Integer.parseInt(port);
    	} catch (Exception ex) {}
    	
    	return iPort;
    }
    
    public String getRdpType() {
    	return rdptype;
    }
    
    /**
     * True only for "yes" in any letter case. Null or any other text gives false.
     */
    public boolean getRemoteWake() {
    	return "yes".equalsIgnoreCase(remotewake);
    }
    
    public String getSRSKey() {
    	return srskey;
    }
    
    /**
     * True only for "up" in any letter case, so "UP" gives true, while "down" or a missing value
     * gives false.
     */
    public boolean getStatus() {
    	return "up".equalsIgnoreCase(status);
    }
    
    public String getUid() {
    	return uuid;
    }

	/**
	 * Gives null when meeting is null, true for any positive value such as 3, and false for 0 or
	 * negatives.
	 */
	public Boolean isMeeting() {
		return meeting == null ? null : meeting > 0;
	}
    
	public String getShared_token() {
		return shared_token;
	}
}
