/*
 * Maps an activate element whose six string values are all XML attributes, read and written
 * through plain getters and setters. Only token is optional, so reading a document that lacks any
 * of the other five attributes fails. The class is Serializable with a fixed serialVersionUID, so
 * instances can also be passed as Java serialized objects.
 */
package com.galsario.remote.braravik2.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="activate")
public class BraravikActivateXML implements Serializable {
    private static final long serialVersionUID = 1L;
    @Attribute
    private String dev_uuid;
    @Attribute
    private String name;
    @Attribute
    private String platform;
    /**
     * This is the only optional attribute; it stays null when absent.
     */
    @Attribute(required = false)
    private String token;
    @Attribute
    private String tokenhash;
    @Attribute
    private String username;

    public String getDev_uuid() {
        return dev_uuid;
    }

    public String getName() {
        return name;
    }

    public String getPlatform() {
        return platform;
    }

    public String getToken() {
        return token;
    }

    public String getTokenhash() {
        return tokenhash;
    }

    public String getUsername() {
        return username;
    }

    public void setDev_uuid(String dev_uuid) {
        this.dev_uuid = dev_uuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTokenhash(String tokenhash) {
        this.tokenhash = tokenhash;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
