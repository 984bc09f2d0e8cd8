/*
 * Stand-in for the RTP library that the app bundled, which no registry serves: one received
 * packet's payload.
 */
package rtp;

public class DataFrame {
    private final byte[] data;

    DataFrame(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
