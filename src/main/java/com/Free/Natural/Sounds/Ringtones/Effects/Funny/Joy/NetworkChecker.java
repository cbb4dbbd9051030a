/*
 * Tells whether the device has a network interface that is up and not loopback, by scanning the
 * java.net interfaces.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkChecker {
    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        boolean result = false;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Stops at the first match; a null enumeration or a SocketException gives false. An
            // interface being up does not show that the internet is reachable.
            while (!result && interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                result = networkInterface.isUp() && !networkInterface.isLoopback();
            }
        } catch (SocketException e) {
            result = false;
        }
        return result;
    }
}
