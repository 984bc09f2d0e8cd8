/*
 * Stand-in for the RTP library that the app bundled, which no registry serves: one peer of an
 * RtpSession, by network address and ports.
 */
package rtp;

import java.net.InetSocketAddress;

/**
 * Ignores rtcpPort; the library's Participant keeps it.
 */
public class Participant {
    final InetSocketAddress rtpAddress;

    public Participant(String address, int rtpPort, int rtcpPort) {
        this.rtpAddress = new InetSocketAddress(address, rtpPort);
    }
}
