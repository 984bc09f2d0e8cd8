/*
 * Stand-in for the RTP library that the app bundled, which no registry serves. It does the part
 * the project uses: RTP packets with a 12-byte header over one UDP socket, sent to every
 * participant, and a receive thread that hands each payload to the registered RtpApp as it
 * arrives. No RTCP and no reorder buffer.
 */
package rtp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class RtpSession {
    private static final int HEADER_LENGTH = 12;
    private static final int PAYLOAD_TYPE = 96;

    private final DatagramSocket rtpSocket;
    private final List<Participant> participants = new CopyOnWriteArrayList<>();
    private final int ssrc = new Random().nextInt();
    private final long startTime = System.currentTimeMillis();
    private int sequence = new Random().nextInt(0x10000);
    private volatile boolean acceptUnknownSenders = false;
    private volatile boolean closed = false;

    /** rtcpSocket may be null: this stand-in sends no RTCP. */
    public RtpSession(DatagramSocket rtpSocket, DatagramSocket rtcpSocket) {
        this.rtpSocket = rtpSocket;
    }

    /** Starts the receive thread, which hands app each packet; the other two may be null. */
    public void registerApp(final RtpApp app, Object rtcpApp, Object debugApp) {
        Thread receiveThread = new Thread("RtpSession-receive") {
            @Override
            public void run() {
                receive(app);
            }
        };
        receiveThread.setDaemon(true);
        receiveThread.start();
    }

    public void addParticipant(Participant participant) {
        participants.add(participant);
    }

    /**
     * How many packets to hold for reordering; -1 delivers each as it arrives, the only way this
     * stand-in delivers.
     */
    public void setPacketBufferLength(int length) {
    }

    /** Whether packets from senders that are not participants are handed on or dropped. */
    public void setAcceptUnknownSenders(boolean accept) {
        this.acceptUnknownSenders = accept;
    }

    public void sendData(byte[] payload) {
        byte[] packet;
        synchronized (this) {
            ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH + payload.length);
            buffer.put((byte) 0x80); // version 2, no padding, extension or CSRC
            buffer.put((byte) PAYLOAD_TYPE);
            buffer.putShort((short) sequence++);
            buffer.putInt((int) (System.currentTimeMillis() - startTime));
            buffer.putInt(ssrc);
            buffer.put(payload);
            packet = buffer.array();
        }
        for (Participant participant : participants) {
            try {
                rtpSocket.send(new DatagramPacket(packet, packet.length, participant.rtpAddress));
            } catch (Exception e) {
                if (closed)
                    return;
                e.printStackTrace();
            }
        }
    }

    public void close() {
        closed = true;
        if (rtpSocket != null)
            rtpSocket.close();
    }

    private void receive(RtpApp app) {
        byte[] buffer = new byte[65536];
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                rtpSocket.receive(packet);
            } catch (Exception e) {
                if (!closed)
                    e.printStackTrace();
                return;
            }
            if (packet.getLength() < HEADER_LENGTH || (buffer[0] & 0xC0) != 0x80)
                continue;
            Participant from = find((InetSocketAddress) packet.getSocketAddress());
            if (from == null) {
                if (!acceptUnknownSenders)
                    continue;
                from = new Participant(packet.getAddress().getHostAddress(), packet.getPort(), 0);
            }
            byte[] payload = Arrays.copyOfRange(buffer, HEADER_LENGTH, packet.getLength());
            app.receiveData(new DataFrame(payload), from);
        }
    }

    private Participant find(InetSocketAddress address) {
        for (Participant participant : participants) {
            if (participant.rtpAddress.equals(address))
                return participant;
        }
        return null;
    }
}
