/*
 * Decides online or offline by scanning the device's network interfaces on every call.
 */
package com.velvevia.lagunoah.fulloffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Callers have no Context at hand, so the answer comes from the network interfaces alone.
 */
final class ConnectivityUtil {
    /**
     * True when any interface other than loopback is up.
     */
    static boolean isOnline() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only interface state is read and no host is contacted, so an up link without
                // internet access still counts as online.
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
        }
        // Reached when no interface is up or after a SocketException; both count as offline.
        return false;
    }
}
