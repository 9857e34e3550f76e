/*
 * Builds request id 3, a heartbeat to server/<device uuid>.xml whose method and XML body depend on
 * the heartbeat Code. Each constructor first stores the fields that setupHeartbeat reads and then
 * calls it, so init uses the stored name and both init and ifcfg collect interface contacts tagged
 * with the stored port. Bodies are marshalled with a Persister built on the matcher from
 * Transforms.
 */
package app.braravik.request;

import com.galsario.remote.braravik2.xml.BraravikHeartbeatXML;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatXML.Code;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatXML.InterfaceContactXML;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatXML.SessionConnInfoXML;
import com.galsario.remote.braravik2.xml.HardwareAddr;
import com.galsario.remote.braravik2.xml.PeerOS;
import com.galsario.remote.braravik2.xml.Transforms;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

/**
 * PUT_/server/%s.xml
 */

public class HeartbeatRequest extends BaseRequest {
    private static final org.slf4j.Logger Log2 = org.slf4j.LoggerFactory.getLogger("ST-Braravik");


    /**
     * The int value of the chosen constant, 0 or 1, becomes force_auth in the init heartbeat.
     */
    public enum AuthType {
        NO_AUTH(0),
        AUTH_PASSWORD(1);

        int value;

        AuthType(int v) {
            value = v;
        }
    }

    /**
     * Stored before setupHeartbeat runs; the session constructor leaves name null and port 0.
     */
    private String name;
    private int port;
    private SessionConnInfoXML sessionInfo;

    public HeartbeatRequest(final ApiConfig config, Code code, long upTime, String serialNumber,
                            String info,
                            int port, AuthType authType) {
        super(config);
        this.name = info;
        this.port = port;

        // Passing the serial number here matters only for Code.init, the one branch that writes
        // it.
        setupHeartbeat(config, code, authType, upTime, serialNumber);
    }

    public HeartbeatRequest(final ApiConfig config, Code code, long upTime, SessionConnInfoXML sessionInfo, AuthType authType) {
        super(config);
        this.sessionInfo = sessionInfo;

        // No serial number is available on this path, so an init heartbeat built here has null
        // serial number and name and reports its contacts with port 0.
        setupHeartbeat(config, code, authType, upTime, null);
    }

    /**
     * startTime is written to uptime in every branch that creates a body.
     */
    private void setupHeartbeat(final ApiConfig config, Code code, final AuthType authType, long startTime, String serialNumber) {
        setRequestId(3);

        setMethod(HttpRequest.HttpMethod.PUT);
        setPath(String.format("server/%s.xml", config.uuid));

        setAuthenticated(true);

        // Stays null for shutdown and for any Code not handled below, which means no body is
        // attached.
        Object heartbeat = null;
        if (Code.init == code) {
            BraravikHeartbeatXML hb = new BraravikHeartbeatXML();
            heartbeat = hb;
            hb.eCode = Code.init;
            hb.eOS = PeerOS.Android;
            hb.force_auth = authType.value;
            hb.mName = name;
            hb.capability = 0x01;
            hb.serialNumber = serialNumber;
            hb.uptime = startTime;
            // Contacts are gathered at construction time, so they reflect the interfaces present
            // when the request is built, not when it is sent.
            hb.contacts = collectInterfaceContacts();
        } else if (Code.disconn == code) {
            BraravikHeartbeatXML hb = new BraravikHeartbeatXML();
            heartbeat = hb;
            hb.eCode = Code.disconn;
            hb.uptime = startTime;
        } else if (Code.conn == code) {
            BraravikHeartbeatXML hb = new BraravikHeartbeatXML();
            heartbeat = hb;
            hb.eCode = Code.conn;
            hb.uptime = startTime;
            hb.sessionInfo = sessionInfo;
        } else if (Code.synchb == code) {
            BraravikHeartbeatXML hb = new BraravikHeartbeatXML();
            heartbeat = hb;
            // eCode is left at whatever BraravikHeartbeatXML initialises it to; only uptime is set
            // for synchb.
            hb.uptime = startTime;
        } else if (Code.ifcfg == code) {
            BraravikHeartbeatXML hb = new BraravikHeartbeatXML();
            heartbeat = hb;
            hb.eCode = Code.ifcfg;
            hb.contacts = collectInterfaceContacts();
            hb.uptime = startTime;
        } else if (Code.shutdown == code) {
            // Shutdown sends a DELETE to the same path with no body.
            setMethod(HttpRequest.HttpMethod.DELETE);
        }

        if (heartbeat != null) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The Transforms matcher supplies custom conversions for field types such as addresses
            // during writing.
            Serializer serializer = new Persister(Transforms.getMatcher());
            try {
                serializer.write(heartbeat, output);
            } catch (Exception e) {
                throw new IllegalStateException("Marshal XML failed", e);
            }

            setBodyString(output.toString());
            setContentType("application/xml");
            setBodyCharset("UTF8");
        }
    }

    /**
     * Collect the IPv4 addresses of the local network interfaces, skipping loopback,
     * link-local and wildcard addresses.
     * @return an arraylist of InterfaceContactXML(Encapsulate XML object of Address and Hardware address).
     */
    private ArrayList<InterfaceContactXML> collectInterfaceContacts() {
        // An interface with two qualifying IPv4 addresses contributes two entries; IPv6 addresses
        // never contribute.
        ArrayList<InterfaceContactXML> interfaceContacts = new ArrayList<>();

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isLoopbackAddress())
                        continue;
                    if (inetAddress.isLinkLocalAddress())
                        continue;
                    if (inetAddress.isAnyLocalAddress())
                        continue;
                    if (inetAddress instanceof Inet4Address) {
                        Inet4Address inet4Address = (Inet4Address)inetAddress;

                        InterfaceContactXML contactXML = new InterfaceContactXML();
                        contactXML.mAddress = inet4Address;
                        contactXML.port = port;
                        contactXML.name = intf.getName();
                        // Every entry is tagged WLAN whatever the real interface type.
                        contactXML.eType = InterfaceContactXML.Type.WLAN;
                        try {
                            contactXML.mHardwareAddr = new HardwareAddr(intf.getHardwareAddress());
                        } catch (SocketException|NullPointerException|IllegalArgumentException e) {
                            // A missing or unreadable hardware address is logged and the entry is
                            // still added, with mHardwareAddr left unset.
                            Log2.error("Exception\n", e);
                        }

                        interfaceContacts.add(contactXML);
                    }
                }
            }
        } catch (SocketException ex) {
            // If enumerating interfaces fails, the error is logged and the entries gathered so
            // far, possibly none, are returned.
            Log2.error("Exception\n", ex);
        }

        return interfaceContacts;
    }
}
