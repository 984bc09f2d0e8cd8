package b.a.g;

import b.a.b.b_2;
import b.a.b.e;
import b.a.b.h;
import b.a.b.n;
import b.a.b.u;
import b.a.i;
import b.a.j;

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

public class a_2 {
    public static String a(b.a.b.a_2 ice) throws Throwable {
        SdpFactory sdpFactory = SdpFactory.getInstance();
        SessionDescription sessionDescription = sdpFactory.createSessionDescription();
        Vector attributes = new Vector();
        j address = ((n) ice.g().get(0)).a(1).k().f();
        sessionDescription.setOrigin(sdpFactory.createOrigin("ice4j.org", 0, 0, "IN", "IP4", address.b()));
        sessionDescription.setConnection(sdpFactory.createConnection("IN", "IP4", address.b()));
        attributes.add(sdpFactory.createAttribute("ice-pwd", ice.f()));
        attributes.add(sdpFactory.createAttribute("ice-ufrag", ice.e()));
        List<n> streams = ice.g();
        Vector mediaDescriptions = new Vector(ice.h());
        Iterator i = streams.iterator();
        while (i.hasNext()) {
            n stream = (n) i.next();
            j defaultAddress = stream.a(1).k().f();

            MediaDescription md = sdpFactory.createMediaDescription(
                    stream.a(), defaultAddress.getPort(), 1, "RTP/AVP", new int[]{0}
            );

            Vector mediaAttrs = new Vector();
            Iterator iter = stream.b().iterator();
            while (iter.hasNext()) {
                h component = (h) iter.next();
                Iterator allCandidates = component.a().iterator();
                while (true) {
                    if (allCandidates.hasNext()) {
                        b_2 candidate = (b_2) allCandidates.next();
                        j ta = candidate.f();
                        if (!ta.d()) {
                            mediaAttrs.add(new a_3(candidate));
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

    public static void a(b.a.b.a_2 ice, String sdp) throws Exception {
        SessionDescription sessionDescription = SdpFactory.getInstance().createSessionDescription(sdp);
        Iterator streamIterator = ice.g().iterator();
        while (streamIterator.hasNext()) {
            n stream = (n) streamIterator.next();
            stream.c(sessionDescription.getAttribute("ice-pwd"));
            stream.b(sessionDescription.getAttribute("ice-ufrag"));
        }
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
            n stream;
            while (true) {
                if (!media.hasNext()) return;
                MediaDescription md = (MediaDescription) media.next();
                stream = ice.c(md.getMedia().getMediaType());
                if (stream != null) {
                    attrs = md.getAttributes(true);
                    Iterator ai = attrs.iterator();
                    while (ai.hasNext()) {
                        Attribute attribute = (Attribute) ai.next();
                        if (attribute.getName().equals("candidate"))
                            a(attribute, stream);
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
            j defaultRemoteAddress = new j(host, port, i.UDP);
            h component = stream.a(1);
            component.b(component.b(defaultRemoteAddress));
        }
    }

    private static u a(Attribute attribute, n stream) {
        u candidate = null;
        String str = null;
        try {
            str = attribute.getValue();
        } catch (Throwable ignored) {
        }
        StringTokenizer st = new StringTokenizer(str);
        String foundation = st.nextToken();
        int componentID = Integer.parseInt(st.nextToken());
        i transport = i.a(st.nextToken());
        long priority = Long.parseLong(st.nextToken());
        String host = st.nextToken();
        int port = Integer.parseInt(st.nextToken());
        j transportAddress = new j(host, port, transport);
        st.nextToken(); // typ
        e candidateType = e.a(st.nextToken());
        h component = stream.a(componentID);
        if (component != null) {
            candidate = new u(transportAddress, component, candidateType, foundation, priority);
            component.a(candidate);
            if (st.countTokens() >= 4) {
                st.nextToken(); // raddr
                String address = st.nextToken();
                st.nextToken(); // rport
                String portString = st.nextToken();
                int rport = Integer.parseInt(portString);
                j relatedAddress = new j(address, rport, i.UDP);
                candidate.d(relatedAddress);
            }
        }
        return candidate;
    }

    private static class a_3 extends gov.nist.javax.sdp.a.a_2 {
        @Override
        public Object clone() {
            return b();
        }

        private final b_2 b;

        public a_3(b_2 candidate) {
            this.b = candidate;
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
            StringBuffer value = new StringBuffer();
            value.append(b.c());
            value.append(" ").append(b.g().g());
            value.append(" ").append(b.m());
            value.append(" ").append(b.e());
            value.append(" ").append(b.f().b());
            value.append(" ").append(b.f().getPort());
            value.append(" ").append("typ").append(" ").append(b.a());
            j relatedAddress = b.n();
            if (relatedAddress != null) {
                value.append(" ").append("raddr").append(" ").append(relatedAddress.b());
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

        public a_3 b() {
            return this;
        }

        @Override
        public String encode() {
            StringBuffer buffer = new StringBuffer("a=");
            buffer.append(getName()).append(":");
            buffer.append(getValue()).append("\r\n");
            return buffer.toString();
        }
    }
}
