/*
 * The four talk states that getState returns and setTalkState takes.
 */
package com.teltano.loochadroid.loader;

public enum VoiceState {
    READY, CAN_TALK, LISTENER, TALKER
}
