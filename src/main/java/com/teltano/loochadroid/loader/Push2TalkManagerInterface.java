/*
 * Every call a host makes on the plug-in. It covers setup (caller interface, context, handler,
 * STUN server, service name, talk screen class), connecting, and starting, answering and ending a
 * talk. It also covers audio routing, the incoming-call alert and read-only facts about the
 * session.
 */
package com.teltano.loochadroid.loader;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

/**
 * The push-to-talk manager as a host sees it. The host loads loader.impl.Push2TalkImpl by name and
 * takes the manager from getSingletonInstance().
 */
public interface Push2TalkManagerInterface {
    /** Recording rates in order of preference, each one that Opus accepts. */
    int[] SAMPLE_RATE = { 48000, 24000, 16000, 8000 };

    /** d_con reasons. */
    int PHONE_CALL_INTERRUPT = 1;
    /**
     * Each reason travels as the content of a d_con: packet.
     */
    int PEER_BUSY = 2;
    int PEER_REJECT = 3;
    int PEER_SHUT_DOWN = 4;

    Push2TalkManagerInterface getSingletonInstance();

    void setPush2TalkManagerCallerInterface(Push2TalkManagerCallerInterface callerInterface);

    void setContext(Context context);

    void setHandler(Handler handler);

    void setStunServer(String stunServerIp, String stunServerPort);

    void setXmppServiceName(String xmppServiceName);

    void setActPushToTalkClass(Class<? extends Activity> push2TalkClass);

    void connect();

    void disconnect();

    void startPushToTalk(int roleType, String sendUserJid);

    void callFriend(String friendId);

    void processMessage(String from, String message);

    void onClickOK();

    void onClickCancel();

    void finishPushToTalk(int iOpt);

    void resetAllState();

    void openSpeaker();

    void closeSpeaker();

    void setMuted(boolean isMute);

    void startPlayIncomingTalkSound();

    void stopPlayIncomingTalkSound();

    RTPConnectionInterface getRTPConnection();

    String getFriendId();

    String getStrFriend();

    boolean isXMPPAvailable();

    boolean ismIsStartTalk();

    String getStunServerIp();

    String getStunServerPort();

    Class<? extends Activity> getPush2TalkClass();

    int opusDecode(byte[] data, short[] out, int dataLen, int decodeBufferSize, int samplePerFrame);

    int opusEncode(short[] pcmFrame, byte[] encodedFrame, int frameSize, int maxFrameSize);

    int opusEncodeInit(int sampleRate, int channels);
}
