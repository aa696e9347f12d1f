package com.tordenix.rum.core.model.network;

/** The connection in use: its type ("wifi", "cellular", ...) and this device's local address. */
public class NetworkData {
    public final String connectionType;
    public final String localAddress;

    /**
     * Both values are stored exactly as given and never checked, so either may be null.
     */
    public NetworkData(String connectionType, String localAddress) {
        this.connectionType = connectionType;
        this.localAddress = localAddress;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getLocalAddress() {
        return localAddress;
    }
}
