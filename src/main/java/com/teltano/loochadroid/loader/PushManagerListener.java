/*
 * A single-method callback that receives one int code per talk event.
 */
package com.teltano.loochadroid.loader;

/**
 * Registered by the host's talk screen on getRTPConnection(); gets the talk's message codes.
 */
public interface PushManagerListener {
    void receiveFromManager(int msgCode);
}
