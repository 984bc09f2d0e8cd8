/*
 * Callbacks from the plug-in to its host: lifecycle notices, sending and parsing signalling
 * packets, and Opus codec calls.
 */
package com.teltano.loochadroid.loader;

/**
 * What the host hands in: its messaging link to friends, which carries the packets as JSON, and its
 * Opus codec.
 */
public interface Push2TalkManagerCallerInterface {
    void onInit();

    void onAllStateReset();

    void onStartPushToTalk();

    /** Sends command to friendId at the host's messaging service. */
    void sendRemoteUserPacket(String friendId, String command, Integer opt, Integer sampleRate);

    /**
     * Addresses a full jid instead of a friend ID, and also carries connectivity text such as the
     * SDP of q_sdp and r_sdp.
     */
    void sendRemoteUserPacketByJid(String jid, String command, String connectivity, int content, int sampleRate);

    Push2TalkMessage jsonToPush2TalkMessage(String json);

    int opusDecodeInit(int sampleRate, int channels);

    int opusEncodeInit(int sampleRate, int channels);

    void opusSetEncodeBitrate(int bitrate);

    /** Decodes data[0..length) into out from offset; returns the samples decoded. */
    int opusDecode(byte[] data, short[] out, int length, int frameSize, int offset);

    /** Encodes frameSize samples of pcm from offset into out; returns the bytes written. */
    int opusEncode(short[] pcm, byte[] out, int frameSize, int offset);
}
