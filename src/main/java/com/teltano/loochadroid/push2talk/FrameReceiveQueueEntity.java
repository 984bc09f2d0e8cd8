package com.teltano.loochadroid.push2talk;

/**
 * Holds the given array without copying it. After clearBuffer, getMsg returns null.
 */
public class FrameReceiveQueueEntity {
    
    private short[] byteFrameSend;

    public FrameReceiveQueueEntity(short[] byteFrameSend){
        this.byteFrameSend = byteFrameSend;
    }
    
    public short[] getMsg(){
        return this.byteFrameSend;
    }
    
    public void clearBuffer(){
        if(this.byteFrameSend != null){
            this.byteFrameSend = null;
        }
    }
    
}
