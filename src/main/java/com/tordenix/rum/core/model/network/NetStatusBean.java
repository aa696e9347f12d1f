package com.tordenix.rum.core.model.network;

/** A call's network phase times (ms since the epoch, -1 for a phase that did not happen). */
public class NetStatusBean {
    public String requestHost;
    public long fetchStartTime = -1;
    public long dnsStartTime = -1;
    public long dnsEndTime = -1;
    public long tcpStartTime = -1;
    public long tcpEndTime = -1;
    public long sslStartTime = -1;
    public long sslEndTime = -1;
    public long requestStartTime = -1;
    public long responseStartTime = -1;
    public long responseEndTime = -1;
    /**
     * The port is an Integer, so it can be null when unknown, unlike the phase times, which use
     * -1.
     */
    public Integer requestPort;
}
