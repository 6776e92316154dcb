/*
 * Scans the java.net interface list and stops at the first match; if the list can't be read, that
 * counts as no network.
 */
package com.belvadex.rayyan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells, without a Context, whether the device has a network: an interface other than loopback
 * that is up and has an address.
 */
public final class NetworkChecker {

    private NetworkChecker() {}

    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration is treated like an empty one and gives false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // isUp and isLoopback can themselves throw SocketException, which ends the scan
                // with false.
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException ignored) {
            // The interfaces can't be listed
        }
        return false;
    }
}
