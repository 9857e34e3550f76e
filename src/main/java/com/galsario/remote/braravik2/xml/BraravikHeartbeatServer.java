/*
 * Maps the heartbeat reply rooted at a user element, with optional options, notification and
 * policy children; each getter returns null when its child is absent.
 */
package com.galsario.remote.braravik2.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "user")
public class BraravikHeartbeatServer {
    @Element(required = false)
    private BraravikHeartbeatOptions options;
    @Element(required = false)
    private BraravikNotification notification;
    @Element(required = false)
    private BraravikHeartbeatPolicyXML policy;

    public BraravikHeartbeatPolicyXML getPolicy() {
        return policy;
    }

    public BraravikHeartbeatOptions getOptions() {
        return options;
    }

    public BraravikNotification getNotification() {
        return notification;
    }
}
