/*
 * Controls one talk session: button and talk state, control messages, recording and sending,
 * teardown, and the addresses in use.
 */
package com.teltano.loochadroid.loader;

/**
 * What the host's talk screen calls on getRTPConnection().
 */
public interface RTPConnectionInterface {
    void registerPushManagerListener(PushManagerListener listener);

    void unregisterPushManagerListener();

    boolean isTalkPressed();

    void setTalkPressed(boolean isTalkPressed);

    boolean isListenPressed();

    void setListenPressed(boolean isListenPressed);

    VoiceState getState();

    void setTalkState(VoiceState state);

    void sendControlMessage(CMessageType messageType);

    void startRecord();

    void startSendThread();

    void delaySendStopSpeak();

    void startAnimation();

    void releaseAll();

    String getLocalIpAddress();

    /**
     * Returns text in which the tests find a port between "|port=:" and "|".
     */
    String getRemoteIpAddress();
}
