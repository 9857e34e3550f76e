package com.galsario.streamer.service;

/**
 * Mutable peer description. SessionInfoBuilder.setPeerInfo copies productId into peerAccount and
 * parses os as an integer.
 */
public final class PeerInfo {
    public String udid;
    public String version;
    public String os;
    public String productId;
    public String displayName;

    @Override
    public String toString() {
        return new StringBuffer()
                .append("<").append(Integer.toHexString(hashCode()))
                .append(" udid:[" + udid + "]")
                .append(" ver:" + version)
                .append(" os:" + os)
                .append(" spid:" + productId)
                .append(" displayname:" + displayName)
                .append(">").toString();
    }
}
