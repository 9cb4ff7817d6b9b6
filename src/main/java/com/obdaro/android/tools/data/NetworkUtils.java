/*
 * Returns the first address of the wanted family over all network interfaces, in the order the
 * system lists them. It gives an empty string when none fits or when the interfaces can't be read.
 */
package com.obdaro.android.tools.data;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * The device's own address: the first non-loopback one of the wanted family (IPv6 without its
     * zone suffix), or an empty string when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration counts as no interfaces.
            for (NetworkInterface intf : interfaces == null ? new ArrayList<NetworkInterface>() : Collections.list(interfaces)) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    // Only loopback is skipped, so a link-local address can be returned. With
                    // useIPv4 false, every non-IPv4 address qualifies.
                    if (addr.isLoopbackAddress() || (addr instanceof Inet4Address) != useIPv4) {
                        continue;
                    }
                    String host = addr.getHostAddress();
                    int zone = host.indexOf('%');
                    // Cuts the host at the first %, so the zone suffix of an IPv6 address is
                    // dropped.
                    return zone < 0 ? host : host.substring(0, zone);
                }
            }
        } catch (SocketException ignored) {
            // No interfaces to read.
        }
        return "";
    }
}
