/*
 * Callback interface for passing numeric message codes to the UI.
 */
package com.teltano.loochadroid.push2talk;

public interface UiListener {
    public void updateMessage(int msgCode);
}
