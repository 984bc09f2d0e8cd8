/*
 * Checks ControlMessage signing and decoding, and ControlChannel's acknowledgements, resends,
 * heartbeats and delivery to listeners over loopback UDP. Each channel runs on an RtpSession bound
 * to its own socket with one loopback participant, and both are recorded so that @After shuts down
 * every channel and closes every session. Where a test plays a peer directly, sendRtp and
 * receiveRtp add or strip a fixed 12-byte RTP header by hand, so the raw socket can see resends
 * and send forged or duplicate control messages.
 */
package com.teltano.loochadroid.message;

import static com.teltano.host.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.teltano.loochadroid.loader.CMessageType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rtp.Participant;
import rtp.RtpSession;

/** Floor-control messages: their signature, and the channel's ACKs, resends and deliveries. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    private final List<ControlChannel> channels = new CopyOnWriteArrayList<>();
    private final List<RtpSession> sessions = new CopyOnWriteArrayList<>();

    @After
    public void close() {
        channels.forEach(ControlChannel::shutdown);
        sessions.forEach(RtpSession::close);
    }

    /**
     * Type and sequence are set before sign is called, and the signature becomes the payload that
     * encode writes.
     */
    private static ControlMessage message(CMessageType type, long sequence) {
        ControlMessage message = new ControlMessage();
        message.setType(type);
        message.setSequence(sequence);
        message.setPayload(ControlMessage.sign(message));
        return message;
    }

    /** A started channel on its own socket, sending to port on loopback. */
    private ControlChannel channel(DatagramSocket socket, int port) {
        RtpSession session = new RtpSession(socket, null);
        session.addParticipant(new Participant("127.0.0.1", port, 0));
        sessions.add(session);
        ControlChannel channel = new ControlChannel(session);
        channels.add(channel);
        channel.start();
        return channel;
    }

    private static void sendRtp(DatagramSocket from, int port, byte[] payload) throws Exception {
        // The header is version 2 with no padding, extension or CSRCs (0x80), payload type 96, and
        // ten zero bytes for sequence number, timestamp and SSRC; for example, a 5-byte payload
        // gives a 17-byte packet.
        byte[] packet = ByteBuffer.allocate(12 + payload.length).put((byte) 0x80).put((byte) 96).put(new byte[10])
                .put(payload).array();
        from.send(new DatagramPacket(packet, packet.length, new InetSocketAddress("127.0.0.1", port)));
    }

    private static byte[] receiveRtp(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        // The first 12 bytes are dropped as the header, which assumes the sender wrote no CSRC
        // list.
        return Arrays.copyOfRange(packet.getData(), 12, packet.getLength());
    }

    @Test
    public void signedMessagesDecodeAndForgedOnesAreRefused() {
        byte[] bytes = message(CMessageType.WTT, 7).encode();
        ControlMessage decoded = ControlMessage.decode(bytes);
        assertEquals(CMessageType.WTT, decoded.getType());
        assertEquals(7, decoded.getSequence());
        byte[] forged = bytes.clone();
        // Changing the last byte breaks the signature, and decode throws a RuntimeException;
        // changing the first byte is refused with an IllegalArgumentException.
        forged[forged.length - 1] ^= 1;
        assertThrows(RuntimeException.class, () -> ControlMessage.decode(forged));
        byte[] foreign = bytes.clone();
        foreign[0] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> ControlMessage.decode(foreign));
    }

    @Test
    public void twoChannelsDeliverAcknowledgeAndHeartbeat() throws Exception {
        DatagramSocket a = new DatagramSocket(0);
        DatagramSocket b = new DatagramSocket(0);
        ControlChannel sender = channel(a, b.getLocalPort());
        ControlChannel receiver = channel(b, a.getLocalPort());
        List<ControlMessage> answered = new CopyOnWriteArrayList<>();
        List<ControlMessage> received = new CopyOnWriteArrayList<>();
        sender.addAnswerListener(answered::add);
        receiver.addReceiveListener(received::add);
        // One WTT shows the whole exchange: the receiver's listener gets it, its ACK reaches the
        // sender's answer listener with the same sequence, and the send queue is then empty.
        sender.sendControl(CMessageType.WTT);
        waitFor("the ACK", 5000, () -> !answered.isEmpty());
        assertEquals(CMessageType.WTT, answered.get(0).getType());
        assertEquals(CMessageType.WTT, received.get(0).getType());
        assertEquals(answered.get(0).getSequence(), received.get(0).getSequence());
        assertTrue(sender.sendQueue.isEmpty());
        // With no further messages, the sender still sends an HB2 heartbeat, and its
        // acknowledgement must arrive within 10 s.
        waitFor("a heartbeat, acknowledged", 10000,
                () -> answered.stream().anyMatch(m -> m.getType() == CMessageType.HB2));
    }

    @Test
    public void aRawPeerSeesResendsAcksAndAudio() throws Exception {
        DatagramSocket peer = new DatagramSocket(0);
        peer.setSoTimeout(5000);
        DatagramSocket own = new DatagramSocket(0);
        ControlChannel channel = channel(own, peer.getLocalPort());
        List<ControlMessage> received = new CopyOnWriteArrayList<>();
        List<ControlMessage> answered = new CopyOnWriteArrayList<>();
        List<byte[]> audio = new CopyOnWriteArrayList<>();
        channel.addReceiveListener(received::add);
        channel.addAnswerListener(answered::add);
        channel.addDataListener(audio::add);

        // The raw peer sends no ACK, so the same DNT arrives once and is resent at least twice,
        // byte for byte.
        channel.sendControl(CMessageType.DNT);
        byte[] first = receiveRtp(peer);
        for (int i = 0; i < 2; i++)
            assertArrayEquals(first, receiveRtp(peer));
        long sequence = ControlMessage.decode(first).getSequence();
        // An ACK for the wrong sequence comes first and must change nothing; only the matching one
        // empties the queue, so exactly one answer is reported.
        sendRtp(peer, own.getLocalPort(), message(CMessageType.ACK, sequence + 1).encode());
        sendRtp(peer, own.getLocalPort(), message(CMessageType.ACK, sequence).encode());
        waitFor("the ACK to clear the resends", 5000, channel.sendQueue::isEmpty);
        assertEquals(1, answered.size());

        byte[] wtt = message(CMessageType.WTT, 5).encode();
        // The same WTT arrives twice: each copy is acknowledged, but the receive listener is
        // called only once.
        sendRtp(peer, own.getLocalPort(), wtt);
        sendRtp(peer, own.getLocalPort(), wtt);
        // Other packets, such as heartbeats, are read and skipped until both ACKs for sequence 5
        // have been seen.
        for (int acks = 0; acks < 2;) {
            ControlMessage answer = ControlMessage.decode(receiveRtp(peer));
            if (answer.getType() == CMessageType.ACK && answer.getSequence() == 5)
                acks++;
        }
        assertEquals(1, received.size());

        byte[] voice = "twenty bytes of opus".getBytes();
        // A payload that is not a control message reaches the data listener unchanged, with the
        // header removed.
        sendRtp(peer, own.getLocalPort(), voice);
        waitFor("the audio", 5000, () -> !audio.isEmpty());
        assertArrayEquals(voice, audio.get(0));
        peer.close();
    }
}
