/*
 * Turns an ice4j agent's local ICE state into SDP text and applies a peer's SDP text back to an
 * agent, using the NIST SDP implementation. encodeSdp puts the credentials in session attributes,
 * one m-line per stream named after that stream, and one candidate attribute per local IPv4
 * candidate. decodeSdp reads the same layout, so a stream is matched to a media description only
 * by that name. Candidates go out through CandidateAttribute and come back in through
 * parseCandidate, and both use the same token order. Both directions take the default address from
 * component 1 of a stream.
 */
package com.teltano.loochadroid.address;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.Candidate;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.RemoteCandidate;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

import org.opentelecoms.javax.sdp.NistSdpFactory;

public class IceSdp {
    /**
     * Needs at least one stream whose component 1 has a default candidate: get(0) throws on an
     * empty stream list. That candidate's address fills both the origin and the session-level
     * connection.
     */
    public static String encodeSdp(Agent ice) throws Throwable {
        SdpFactory sdpFactory = new NistSdpFactory();
        SessionDescription sessionDescription = sdpFactory.createSessionDescription();
        Vector attributes = new Vector();
        TransportAddress address = ice.getStreams().get(0).getComponent(1).getDefaultCandidate().getTransportAddress();
        sessionDescription.setOrigin(sdpFactory.createOrigin("ice4j.org", 0, 0, "IN", "IP4", address.getHostAddress()));
        sessionDescription.setConnection(sdpFactory.createConnection("IN", "IP4", address.getHostAddress()));
        attributes.add(sdpFactory.createAttribute("ice-pwd", ice.getLocalPassword()));
        attributes.add(sdpFactory.createAttribute("ice-ufrag", ice.getLocalUfrag()));
        List<IceMediaStream> streams = ice.getStreams();
        Vector mediaDescriptions = new Vector(ice.getStreamCount());
        Iterator i = streams.iterator();
        while (i.hasNext()) {
            IceMediaStream stream = (IceMediaStream) i.next();
            // Each m-line carries its own stream's component 1 default port, while the address
            // comes from the session connection set above.
            TransportAddress defaultAddress = stream.getComponent(1).getDefaultCandidate().getTransportAddress();

            // The media type is the stream name, which decodeSdp hands to getStream; decodeSdp
            // never reads the profile or the payload list.
            MediaDescription md = sdpFactory.createMediaDescription(
                    stream.getName(), defaultAddress.getPort(), 1, "RTP/AVP", new int[]{0}
            );

            Vector mediaAttrs = new Vector();
            Iterator iter = stream.getComponents().iterator();
            while (iter.hasNext()) {
                Component component = (Component) iter.next();
                Iterator allCandidates = component.getLocalCandidates().iterator();
                // Candidates of every component go under the one m-line, with the component ID
                // inside each value; IPv6 candidates are left out.
                while (true) {
                    if (allCandidates.hasNext()) {
                        Candidate<?> candidate = (Candidate<?>) allCandidates.next();
                        TransportAddress ta = candidate.getTransportAddress();
                        if (!ta.isIPv6()) {
                            mediaAttrs.add(new CandidateAttribute(candidate));
                        }
                    } else break;
                }
            }
            md.setAttributes(mediaAttrs);
            mediaDescriptions.add(md);
        }
        sessionDescription.setAttributes(attributes);
        sessionDescription.setMediaDescriptions(mediaDescriptions);
        return sessionDescription.toString();
    }

    /**
     * Expects the layout that encodeSdp writes. Credentials are read only from session-level
     * attributes and given to every stream, so all streams share one remote ufrag and password.
     */
    public static void decodeSdp(Agent ice, String sdp) throws Exception {
        SessionDescription sessionDescription = new NistSdpFactory().createSessionDescription(sdp);
        Iterator streamIterator = ice.getStreams().iterator();
        while (streamIterator.hasNext()) {
            IceMediaStream stream = (IceMediaStream) streamIterator.next();
            stream.setRemotePassword(sessionDescription.getAttribute("ice-pwd"));
            stream.setRemoteUfrag(sessionDescription.getAttribute("ice-ufrag"));
        }
        // A media description without its own connection falls back to this host, which stays null
        // when the session has none.
        Connection globalDestination = sessionDescription.getConnection();
        String globalHost;
        if (globalDestination != null) globalHost = globalDestination.getAddress();
        else {
            globalHost = null;
        }
        Iterator media = sessionDescription.getMediaDescriptions(true).iterator();
        while (true) {
            Vector attrs;
            String host;
            int port;
            IceMediaStream stream;
            // Skips media descriptions whose type names no local stream, and returns once the list
            // runs out.
            while (true) {
                if (!media.hasNext()) return;
                MediaDescription md = (MediaDescription) media.next();
                stream = ice.getStream(md.getMedia().getMediaType());
                if (stream != null) {
                    attrs = md.getAttributes(true);
                    Iterator ai = attrs.iterator();
                    while (ai.hasNext()) {
                        Attribute attribute = (Attribute) ai.next();
                        // Candidates are added before the default is looked up below, so that
                        // lookup can match one of them.
                        if (attribute.getName().equals("candidate"))
                            parseCandidate(attribute, stream);
                    }
                    Connection conn = md.getConnection();
                    if (conn != null) host = conn.getAddress();
                    else {
                        host = globalHost;
                    }
                    port = md.getMedia().getMediaPort();
                    break;
                }
            }
            // The default remote candidate is looked up by the connection host and the m-line
            // port, always as UDP. With encodeSdp's layout, that is the peer's component 1
            // default.
            TransportAddress defaultRemoteAddress = new TransportAddress(host, port, Transport.UDP);
            Component component = stream.getComponent(1);
            component.setDefaultRemoteCandidate(component.findRemoteCandidate(defaultRemoteAddress));
        }
    }

    /**
     * Reads a value in the layout CandidateAttribute.getValue writes: foundation, component ID,
     * transport, priority, host, port, typ, type, then optionally raddr host rport port. For
     * example, "f 1 udp 100 H 5000 typ srflx raddr R rport 4000" gives a srflx candidate at H:5000
     * on component 1 with related address R:4000. When the component ID names no component, it
     * adds nothing and returns null.
     */
    private static RemoteCandidate parseCandidate(Attribute attribute, IceMediaStream stream) {
        RemoteCandidate candidate = null;
        String str = null;
        try {
            str = attribute.getValue();
        } catch (Throwable ignored) {
        }
        StringTokenizer st = new StringTokenizer(str);
        String foundation = st.nextToken();
        int componentID = Integer.parseInt(st.nextToken());
        Transport transport = Transport.parse(st.nextToken());
        long priority = Long.parseLong(st.nextToken());
        String host = st.nextToken();
        int port = Integer.parseInt(st.nextToken());
        TransportAddress transportAddress = new TransportAddress(host, port, transport);
        st.nextToken(); // typ
        CandidateType candidateType = CandidateType.parse(st.nextToken());
        Component component = stream.getComponent(componentID);
        if (component != null) {
            RemoteCandidate related = null;
            // Four or more tokens left after the type are read as a raddr/rport pair; fewer are
            // ignored.
            if (st.countTokens() >= 4) {
                st.nextToken(); // raddr
                String address = st.nextToken();
                st.nextToken(); // rport
                String portString = st.nextToken();
                int rport = Integer.parseInt(portString);
                TransportAddress relatedAddress = new TransportAddress(address, rport, Transport.UDP);
                // The related address is always taken as UDP, and it is looked up only among
                // candidates already added, so it can match only a line that came earlier.
                related = component.findRemoteCandidate(relatedAddress);
            }
            candidate = new RemoteCandidate(transportAddress, component, candidateType, foundation, priority, related);
            component.addRemoteCandidate(candidate);
        }
        return candidate;
    }

    /**
     * An attribute whose name and value are computed from a local candidate each time they are
     * read. The setters ignore their input and clone returns the same instance, so every copy the
     * SDP library makes stays bound to the one candidate.
     */
    private static class CandidateAttribute extends gov.nist.javax.sdp.fields.AttributeField {
        @Override
        public Object clone() {
            return this;
        }

        private final Candidate<?> candidate;

        public CandidateAttribute(Candidate<?> candidate) {
            this.candidate = candidate;
        }

        @Override
        public String getName() {
            return "candidate";
        }

        @Override
        public void setName(String name) {

        }

        @Override
        public boolean hasValue() {
            return true;
        }

        @Override
        public String getValue() {
            // Writes the tokens in the order parseCandidate reads them; the raddr/rport pair
            // appears only when the candidate has a related address.
            StringBuffer value = new StringBuffer();
            value.append(candidate.getFoundation());
            value.append(" ").append(candidate.getParentComponent().getComponentID());
            value.append(" ").append(candidate.getTransport());
            value.append(" ").append(candidate.getPriority());
            value.append(" ").append(candidate.getTransportAddress().getHostAddress());
            value.append(" ").append(candidate.getTransportAddress().getPort());
            value.append(" ").append("typ").append(" ").append(candidate.getType());
            TransportAddress relatedAddress = candidate.getRelatedAddress();
            if (relatedAddress != null) {
                value.append(" ").append("raddr").append(" ").append(relatedAddress.getHostAddress());
                value.append(" ").append("rport").append(" ").append(relatedAddress.getPort());
            }
            return value.toString();
        }

        @Override
        public void setValue(String value) throws SdpException {

        }

        @Override
        public char getTypeChar() {
            return 'a';
        }

        @Override
        public String encode() {
            // Produces a=candidate:<value> ended by CRLF, the SDP line ending.
            StringBuffer buffer = new StringBuffer("a=");
            buffer.append(getName()).append(":");
            buffer.append(getValue()).append("\r\n");
            return buffer.toString();
        }
    }
}
