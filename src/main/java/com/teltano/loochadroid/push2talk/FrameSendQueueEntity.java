package com.teltano.loochadroid.push2talk;

/**
 * Wraps one byte frame for a send queue. getMsg returns the held array itself; after clearBuffer
 * it returns null.
 */
public class FrameSendQueueEntity {
	
	private byte[] byteFrameSend;

	public FrameSendQueueEntity(byte[] byteFrameSend){
		this.byteFrameSend = byteFrameSend;
	}
	
	public byte[] getMsg(){
		return this.byteFrameSend;
	}
	
	public void clearBuffer(){
		if(this.byteFrameSend != null){
			this.byteFrameSend = null;
		}
	}

}
