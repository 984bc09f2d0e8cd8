/*
 * A plain holder for the fields of one signalling packet. It does no checking, so each field holds
 * whatever the host's parser put there.
 */
package com.teltano.loochadroid.loader;

/**
 * One signalling packet as the host parsed it from its messaging.
 */
public class Push2TalkMessage {
    private String request;
    private String connectivity;
    /**
     * Boxed, so it is null when never set, unlike samplerate, which defaults to 0.
     */
    private Integer content;
    private int samplerate;
    /**
     * Boxed as well, so it is null until set.
     */
    private Integer streamtype;

    /** "q_sdp:", "r_sdp:", "q_con:", "r_con:", "r_ack:" or "d_con:". */
    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    /** The SDP text of q_sdp and r_sdp. */
    public String getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(String connectivity) {
        this.connectivity = connectivity;
    }

    /** The reason of a d_con. */
    public Integer getContent() {
        return content;
    }

    public void setContent(Integer content) {
        this.content = content;
    }

    /** 0 when the packet has none. */
    public int getSamplerate() {
        return samplerate;
    }

    public void setSamplerate(int samplerate) {
        this.samplerate = samplerate;
    }

    /** Push-to-talk packets are 1. */
    public Integer getStreamtype() {
        return streamtype;
    }

    public void setStreamtype(Integer streamtype) {
        this.streamtype = streamtype;
    }
}
