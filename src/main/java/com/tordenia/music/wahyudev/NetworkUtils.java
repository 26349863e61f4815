/*
 * Tells whether Wi-Fi is up by scanning the network interfaces for one whose name starts with
 * "wlan" and is up.
 */
package com.tordenia.music.wahyudev;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /** Whether a Wi-Fi interface (wlan) is up. */
    static boolean isOnWifi() {
        try {
            final Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            // A null enumeration, meaning no interfaces, gives false.
            while (networks != null && networks.hasMoreElements()) {
                final NetworkInterface network = networks.nextElement();
                if (network.getName().startsWith("wlan") && network.isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // When the interfaces can't be read, the device counts as not on Wi-Fi.
            return false;
        }
        return false;
    }
}
