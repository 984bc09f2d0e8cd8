/*
 * Holds a control message and converts it to and from its wire form: an 8-byte magic, a 4-byte
 * type code and an 8-byte sequence, followed by an HMAC-SHA1 of those 20 header bytes as the
 * payload. Senders call sign before encode so that the payload is present. decode recomputes the
 * HMAC and rejects any mismatch.
 */
package com.teltano.loochadroid.message;

import com.teltano.loochadroid.loader.CMessageType;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ControlMessage {
    private CMessageType type;
    private long sequence;
    private byte[] payload;

    public void setType(CMessageType type) {
        this.type = type;
    }

    public CMessageType getType() {
        return type;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Big-endian by ByteBuffer default; with the 20-byte HMAC-SHA1 payload the result is 40 bytes.
     * The payload must be set first, or this throws.
     */
    public byte[] encode() {
        ByteBuffer buffer = ByteBuffer.allocate(20 + payload.length);
        buffer.putLong(269527722L);
        buffer.putInt(type.getCode());
        buffer.putLong(sequence);
        buffer.put(payload);
        return buffer.array();
    }

    /**
     * Only the header is authenticated, so the payload is not part of its own signature; the
     * result stays null if the Mac cannot be created or initialised.
     */
    public static byte[] sign(ControlMessage message) {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.putLong(269527722L);
        buffer.putInt(message.getType().getCode());
        buffer.putLong(message.getSequence());
        byte[] result = null;
        try {
            Mac hmacSHA1 = Mac.getInstance("HmacSHA1");
            SecretKeySpec spec = new SecretKeySpec("0000".getBytes(), "HmacSHA1");
            hmacSHA1.init(spec);
            result = hmacSHA1.doFinal(buffer.array());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
        }
        return result;
    }

    /**
     * Assumes at least 20 bytes; every byte after the header becomes the payload.
     */
    public static ControlMessage decode(byte[] bytes) {
        ControlMessage message = new ControlMessage();
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        buffer.put(bytes);
        buffer.rewind();
        long longMagic = 269527722L;
        long magic = buffer.getLong();
        if (magic != longMagic) {
            throw new IllegalArgumentException("can't transfer the byte[] to Message, because it don't start with magic numver:" + longMagic);
        }
        int typeNumber = buffer.getInt();
        long sequence = buffer.getLong();
        byte[] payload = new byte[buffer.remaining()];
        buffer.get(payload, 0, payload.length);
        message.setType(CMessageType.parse(typeNumber));
        message.setSequence(sequence);
        message.setPayload(payload);
        // The payload must equal a freshly computed HMAC of the decoded header, so any altered
        // type or sequence fails here.
        if (!Arrays.equals(payload, sign(message))) {
            throw new RuntimeException("the source is malformed, SHA1 is not compatible.");
        }
        return message;
    }
}
