/*
 * Checks the text forms of candidates and check pairs, which socket RtpManager.bindRtp sends to,
 * and that an ICE agent's SDP read by a second agent gives back the first agent's candidates. The
 * candidate and pair helpers build host candidates on loopback, with ports stored as strings, and
 * an IceCheckPair whose first pair goes from a local port to a remote one. The binding test uses
 * two plain UDP sockets as the endpoints and receives on the one that bindRtp should have chosen.
 * The SDP test creates two agents through IceAgent, with the STUN server set to loopback first.
 */
package com.teltano.loochadroid.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.teltano.loochadroid.loader.impl.Push2TalkImpl;
import com.teltano.loochadroid.rtp.RtpManager;

import org.ice4j.ice.Agent;
import org.ice4j.ice.Candidate;
import org.ice4j.ice.Component;
import org.ice4j.ice.RemoteCandidate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import rtp.RtpSession;

/** Candidate descriptions, the SDP written and read back, and the RTP destination chosen. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {
    private static CandidateAddress candidate(String address, int port) {
        CandidateAddress candidate = new CandidateAddress();
        candidate.setAddress(address);
        candidate.setPort(port + "");
        candidate.setType("host");
        return candidate;
    }

    /**
     * Only the first pair is set; the second stays unset unless a test sets it.
     */
    private static IceCheckPair pair(int localPort, int remotePort) {
        CandidatePair pair = new CandidatePair();
        pair.setLocal(candidate("127.0.0.1", localPort));
        pair.setRemote(candidate("127.0.0.1", remotePort));
        IceCheckPair checkPair = new IceCheckPair();
        checkPair.setFirst(pair);
        return checkPair;
    }

    @Test
    public void descriptions() {
        // An IceCheckPair with neither pair set prints as the empty string.
        assertEquals("", new IceCheckPair().toString());
        IceCheckPair both = pair(5, 6);
        both.setSecond(pair(7, 8).getFirst());
        // With both pairs set, the text is the first pair's text, then "@", then the second's;
        // pair(5, 6) and pair(7, 8) build equal pairs afresh each time.
        assertEquals(pair(5, 6) + "@" + pair(7, 8), both.toString());
        // Each candidate prints its fields as name=:value separated by "|", with local and remote
        // joined by "&"; realAddress and realPort were never set, so both print null.
        assertEquals("address=:127.0.0.1|port=:5|type=:host|realAddress=:null|realPort=:null"
                + "&address=:127.0.0.1|port=:6|type=:host|realAddress=:null|realPort=:null", pair(5, 6).toString());
    }

    @Test
    public void oneComponentSendsToTheRemoteCandidateTwoToTheLocalAndATakenPortBindsNothing() throws Exception {
        DatagramSocket local = new DatagramSocket(0);
        DatagramSocket remote = new DatagramSocket(0);
        // With the local port set to "0", bindRtp may take any free port, so it binds even though
        // the local socket already holds the pair's local port.
        RtpManager.getInstance().setLocalPort("0");
        for (int count = 1; count <= 2; count++) {
            RtpSession session = RtpManager.getInstance().bindRtp(pair(local.getLocalPort(), remote.getLocalPort()), count);
            session.sendData(new byte[] { 1 });
            session.close();
            // Component 1 must send to the remote candidate's port and component 2 to the local
            // candidate's; a missing datagram makes receive throw after 5 s.
            DatagramSocket expected = count == 1 ? remote : local;
            expected.setSoTimeout(5000);
            expected.receive(new DatagramPacket(new byte[64], 64));
        }
        // Asking for the port the local socket still holds makes the bind fail, and bindRtp
        // returns null instead of a session.
        RtpManager.getInstance().setLocalPort(local.getLocalPort() + "");
        assertNull(RtpManager.getInstance().bindRtp(pair(local.getLocalPort(), remote.getLocalPort()), 1));
        local.close();
        remote.close();
    }

    @Test
    public void theSdpWrittenIsReadBackAsTheRemoteCandidates() throws Throwable {
        Push2TalkImpl.getInstance().setStunServer("127.0.0.1", "3478");
        IceAgent handler = new IceAgent();
        // The ports are drawn from 20000–39999 and 40000–59999, so the two agents never start in
        // the same range.
        Agent offerer = handler.createAgent(20000 + (int) (Math.random() * 20000), 1);
        Agent answerer = handler.createAgent(40000 + (int) (Math.random() * 20000), 1);
        IceSdp.decodeSdp(answerer, IceSdp.encodeSdp(offerer));
        List<String> written = new ArrayList<>();
        // IPv6 local candidates are skipped, and the list is compared in order with every remote
        // candidate the answerer read.
        for (Candidate<?> c : offerer.getStream("audio").getComponent(1).getLocalCandidates()) {
            if (!c.getTransportAddress().isIPv6())
                written.add(c.getTransportAddress() + " " + c.getType() + " " + c.getFoundation() + " " + c.getPriority());
        }
        List<String> read = new ArrayList<>();
        Component component = answerer.getStream("audio").getComponent(1);
        for (RemoteCandidate c : component.getRemoteCandidates())
            read.add(c.getTransportAddress() + " " + c.getType() + " " + c.getFoundation() + " " + c.getPriority());
        assertFalse(written.isEmpty());
        assertEquals(written, read);
        // The offerer's default candidate must come back as the answerer's default remote
        // candidate.
        assertEquals(offerer.getStream("audio").getComponent(1).getDefaultCandidate().getTransportAddress(),
                component.getDefaultRemoteCandidate().getTransportAddress());
        offerer.free();
        answerer.free();
    }
}
