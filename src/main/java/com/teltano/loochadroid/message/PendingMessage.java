/*
 * Wraps a queued control message together with its last send time and number of sends, which the
 * channel's resend and expiry checks read.
 */
package com.teltano.loochadroid.message;

public class PendingMessage {
    private ControlMessage message;
    private long timestamp;
    private int retries;

    public PendingMessage(ControlMessage message) {
        this.message = message;
        // Zero retries marks a message that has never been sent, and shouldResend lets such a
        // message through immediately.
        this.timestamp = 0L;
        this.retries = 0;
    }

    public ControlMessage getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }
}
