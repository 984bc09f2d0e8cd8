/*
 * Callback receiving each non-ACK control message once per sequence number.
 */
package com.teltano.loochadroid.message;

public interface ReceiveListener {
    void onReceive(ControlMessage message);
}
