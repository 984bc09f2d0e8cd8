/*
 * Maps each floor-control message type to a fixed int code and back.
 */
package com.teltano.loochadroid.loader;

/**
 * Floor-control message types, each with the int code that ControlMessage puts on the wire.
 */
public enum CMessageType {
    ACK(0), DNT(1), RDY(2), WTT(3), HB2(4);

    private final int code;

    CMessageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for a code that names no type.
     */
    public static CMessageType parse(int code) {
        // A linear scan over the five constants, so parse(t.getCode()) gives back t.
        for (CMessageType type : values()) {
            if (type.code == code)
                return type;
        }
        return null;
    }
}
