/*
 * Reads the current network on every call, with no caching: the active connection's transport from
 * ConnectivityManager and a local IPv4 address from the network interfaces, combined into
 * NetworkData.
 */
package com.tordenix.rum.android.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.tordenix.rum.android.sdk.util.AppContextProvider;
import com.tordenix.rum.core.model.network.NetworkData;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkHolder {
    /** The current connection, read when asked; null without an application context. */
    public static NetworkData getNetworkData() {
        Context context = AppContextProvider.getContext();
        if (context == null) {
            return null;
        }
        return new NetworkData(connectionType(context), localAddress());
    }

    public static String connectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager, or no capabilities for the active network, both mean no connection.
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return "none";
        }
        // Checks run in order, so a network with both Wi-Fi and cellular transports counts as
        // wifi.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        return "other";
    }

    /** The first IPv4 address of an interface that is up and not loopback, or null. */
    public static String localAddress() {
        try {
            // Interfaces are tried in enumeration order and the first match wins; a null
            // enumeration or a SocketException from isUp lands in the catch and gives null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // IPv6 addresses are skipped, so an interface with only IPv6 addresses yields
                    // nothing.
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
            // no readable interface: no address
        }
        return null;
    }
}
