/*
 * Callback interface that receives the original outgoing control message once its ACK arrives.
 */
package com.teltano.loochadroid.message;

public interface AnswerListener {
    void onAnswered(ControlMessage message);
}
