/*
 * Callback receiving the raw bytes of every non-control packet, treated as speech.
 */
package com.teltano.loochadroid.message;

public interface DataListener {
    void receive(byte[] data);
}
