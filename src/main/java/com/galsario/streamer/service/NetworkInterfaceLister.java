/*
 * Builds one network interface description for each address that NetworkUtils.getAllAddresses
 * reports. Each entry gets the same given port, plus the address's display name, its hardware
 * address as hex and its host address string.
 */
package com.galsario.streamer.service;

import android.content.Context;

import com.galsario.braravik.json.BraravikNetworkInterfaceJson;

import java.util.ArrayList;
import java.util.List;

import com.galsario.streamer.utils.ByteUtils;
import com.galsario.streamer.utils.NetworkUtils;

public class NetworkInterfaceLister {

    public static List<BraravikNetworkInterfaceJson> listWlanInterfaces(Context context, int port) {
        List<BraravikNetworkInterfaceJson> list = new ArrayList<>();
        for (NetworkUtils.AddressInfo info : NetworkUtils.getAllAddresses(context)) {
            BraravikNetworkInterfaceJson n = new BraravikNetworkInterfaceJson();
            n.setPort(port);
            // Every entry is tagged WLAN by enum name, whatever address it came from.
            n.setKind(BraravikNetworkInterfaceJson.Type.WLAN.name());
            n.setName(info.displayName);
            n.setMacAddr(ByteUtils.toHex(info.hardwareAddress));
            n.setIpAddr(info.address.getHostAddress());
            list.add(n);
        }
        return list;
    }
}
