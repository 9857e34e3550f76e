package com.galsario.streamer.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The device's network state and its IPv4 addresses.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** One IPv4 address of an interface, with the interface's name and hardware address. */
    public static class AddressInfo implements Comparable<AddressInfo> {
        public final InetAddress address;
        public final String displayName;
        public final byte[] hardwareAddress;

        public AddressInfo(InetAddress address, String displayName, byte[] hardwareAddress) {
            this.address = address;
            this.displayName = displayName;
            this.hardwareAddress = hardwareAddress;
        }

        @Override
        public int compareTo(AddressInfo other) {
            int byName = String.valueOf(displayName).compareTo(String.valueOf(other.displayName));
            return byName != 0 ? byName : address.getHostAddress().compareTo(other.address.getHostAddress());
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof AddressInfo)) {
                return false;
            }
            AddressInfo other = (AddressInfo) o;
            return address.equals(other.address) && Objects.equals(displayName, other.displayName)
                    && Arrays.equals(hardwareAddress, other.hardwareAddress);
        }

        @Override
        public int hashCode() {
            return Objects.hash(address, displayName, Arrays.hashCode(hardwareAddress));
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The addresses in a new list, sorted by interface; empty when there is none. */
    public static List<AddressInfo> getAllAddresses(Context context) {
        List<AddressInfo> result = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()
                            && !address.isLinkLocalAddress() && !address.isAnyLocalAddress()) {
                        result.add(new AddressInfo(address, ni.getName(), ni.getHardwareAddress()));
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // no interfaces to list
        }
        Collections.sort(result);
        return result;
    }

    /** The first address, or null when the device has none. */
    public static AddressInfo getPrimaryAddress(Context context) {
        List<AddressInfo> all = getAllAddresses(context);
        return all.isEmpty() ? null : all.get(0);
    }

    public static byte[] hexToBytes(String hex) {
        try {
            return ByteUtils.hexToBytes(hex);
        } catch (Exception e) {
            throw new IllegalArgumentException("not hex: " + hex, e);
        }
    }
}
