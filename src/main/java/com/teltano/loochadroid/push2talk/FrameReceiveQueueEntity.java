/*
 * Wraps one frame of 16-bit samples for a queue. getMsg returns the held array itself; after
 * clearBuffer it returns null.
 */
package com.teltano.loochadroid.push2talk;

public class FrameReceiveQueueEntity {
    
    private short[] frame;

    public FrameReceiveQueueEntity(short[] frame){
        this.frame = frame;
    }
    
    public short[] getMsg(){
        return this.frame;
    }
    
    public void clearBuffer(){
        if(this.frame != null){
            this.frame = null;
        }
    }
    
}
