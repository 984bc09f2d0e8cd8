/*
 * Receives Opus audio packets through `receive`, decodes them into a shared short buffer, and cuts
 * that buffer into fixed-size chunks held in a bounded queue. A `PlayerThread` started by
 * `startPlayBufferVoice` waits for `bPlay`, then buffers enough chunks to cover measured network
 * jitter and writes them to an `AudioTrack`. `init` must run before `receive` or playback, because
 * it sizes the buffers and creates the track and the queue. The receive side and the player thread
 * share the offsets, the queue and the `toggle`, `bPlay` and `bStopPlayThread` flags. When
 * playback ends, `completeFirstListen` moves the session from listening to talking through
 * `RTPConnection`.
 */
package com.teltano.loochadroid.push2talk;

import rtp.RtpSession;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.teltano.loochadroid.loader.CMessageType;
import com.teltano.loochadroid.loader.Push2TalkManagerInterface;
import com.teltano.loochadroid.loader.VoiceState;
import com.teltano.loochadroid.loader.impl.Push2TalkImpl;
import com.teltano.loochadroid.message.DataListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Receiver implements DataListener{
	private boolean toggle;	
	private final static String LOG_TAG = Receiver.class.getSimpleName();
	/**
	 * Tracks the gaps between packet arrivals; `doBuffer` turns its estimate into how many chunks
	 * to wait for before playing.
	 */
	private PktBufferAlg bufferAlg = new PktBufferAlg();
	
	private enum Status{BUFFER, PLAY, FLUSH};
	final int CAN_TALK=0;
	private int FrameSize;
	int nBytesRead=0;
	int dataCount=0;
	int offsetCount=0;
	protected int m_iBufSize;	
	protected AudioTrack m_audioTrack=null;
	protected boolean m_bConnected = false;//接收连接的状态	
	private volatile boolean bPlay = false;//是否允许播放	
	UiListener uiListener = null;
	public void SetRTPSession(RtpSession s){
		appSession=s;
	}
	
	boolean stopCapture=false;	
	private int beginoffset = 0;
	private int endoffset = 0;
	short[] writebuffer = null;
	int iWriteBufferLen = 0;
	int frameBufferSize = 0;
	int m_iMinBufferSize = 0;
	private boolean start = false;
	final int QUEUE_CAPACITY = 1000;//消息队列容量	
	CMessageType lastMessage = null;
	RtpSession appSession=null;//实时传输协议会话
	int beginIndex=0;
	int endIndex=0;	
	volatile boolean bStopPlayThread=true;
	
	private DelayHist delayHist = null;	
	private BlockingQueue<FrameReceiveQueueEntity> frameQueue = null;
	/**
	 * Default rate, replaced in `init` by `Push2TalkImpl.playSampleRate`.
	 */
	private int sampleRate = Push2TalkManagerInterface.SAMPLE_RATE[3];
    public void init() {
		try {			
      		sampleRate = Push2TalkImpl.playSampleRate;
			Log.v(LOG_TAG,"playSampleIndex = " + sampleRate);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try{		
			m_iMinBufferSize = AudioTrack.getMinBufferSize(sampleRate, 
							AudioFormat.CHANNEL_OUT_MONO, 
							AudioFormat.ENCODING_PCM_16BIT);			
			// A zero or negative result means the query failed, so 8000 is used as the chunk size
			// instead.
			if (m_iMinBufferSize <= 0) m_iMinBufferSize = 4000 * 2;
			// The track is built only once and then reused by later `init` calls until
			// `releaseResource` sets it to null.
			if (m_audioTrack == null)			
			m_audioTrack = new AudioTrack(AudioManager.STREAM_SYSTEM, 
							  sampleRate,
							  AudioFormat.CHANNEL_OUT_MONO,
							  AudioFormat.ENCODING_PCM_16BIT, 
							  m_iMinBufferSize,
							  AudioTrack.MODE_STREAM);
			}							  	
		catch (Exception e){
			e.printStackTrace();
		}

		Log.v("Receiver","MinibufferSize: " +m_iMinBufferSize );
		try{
			m_iBufSize = m_iMinBufferSize;				
			
			// 60 ms opus frame
			FrameSize = m_audioTrack.getSampleRate() * 60 / 1000;
			if (frameQueue == null) {
				frameQueue = new LinkedBlockingQueue<FrameReceiveQueueEntity>(QUEUE_CAPACITY);	
				frameQueue.clear();
			}	
			
			// Example: at 16000 Hz on a mono track, `FrameSize` is 16000 * 60 / 1000 = 960 shorts
			// for one 60 ms frame.
			frameBufferSize = FrameSize * m_audioTrack.getChannelCount();
			beginoffset = 0;
			endoffset = 0;
			bPlay = false;
			start = false;
			bStopPlayThread = false;
			m_bConnected = false;
			// Room for two frames beyond one chunk, so a decoded frame still fits after the
			// compaction done in `receive`.
			iWriteBufferLen = frameBufferSize * 2 + m_iBufSize;
			// Allocated only when null, so its size comes from the first `init` after construction
			// or after `releaseResource`.
			if (writebuffer == null) {
				writebuffer = new short[iWriteBufferLen];
			}
		  }
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public boolean isConnected(){
		return m_bConnected;
	}
		
	/**
	 * Resets the decode window so the next packet decodes at index 0, and sets `toggle` so
	 * `receive` starts decoding.
	 */
	public void startReceive(){
		beginoffset = 0;
		endoffset = 0;	    	
		beginIndex = 0;
		endIndex = 0;
		toggle = true;
		start = false;
	}	
	
	public void stopReceive(){		
		toggle = false;
		beginIndex = 0;
		endIndex = 0;
		// Makes the player thread drain what is queued and then finish.
		bStopPlayThread = true;
		if(delayHist != null) {
			Log.d(LOG_TAG, delayHist.toString());
			delayHist = null;
		}
		// Resets the first-packet flag so the gap between two sessions is not counted as jitter.
		bufferAlg.stop();
		Log.v(LOG_TAG, "StopReceive");
	}	
	
	public void stopPlay() {
		try {
			if(m_audioTrack != null){
				if ( m_audioTrack.getPlayState()!= AudioTrack.PLAYSTATE_STOPPED){
					 m_audioTrack.stop();
				}			
			}
			bStopPlayThread = true;
			toggle=false;		
			Log.v("Receiver","StopPlay()");
			start = false;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public void setToggle(boolean toggle){
		this.toggle=toggle;			
	}
	public void tellShutup() {}
	public void setPlay(boolean bPlay){
		this.bPlay=bPlay;
	}	
	public RtpSession getRtpSession(){
		return appSession;
	}	
	public boolean isToggle(){
		return this.toggle;
	}
	/**
	 * Leaves `frameQueue` and `writebuffer` null, so `init` must run again before audio is
	 * received.
	 */
	public void releaseResource(){
		try {
			if(m_audioTrack != null){
				if ( m_audioTrack.getPlayState()!= AudioTrack.PLAYSTATE_STOPPED){					
						m_audioTrack.stop();}				
					toggle=false;
					Log.v(LOG_TAG, "ReleaseSource");
					clearQueue();
					frameQueue = null;
					start = false;
					m_audioTrack.release();
					m_audioTrack = null;
					writebuffer = null;
			}
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs in the player thread's `finally` block once playback ends, and hands the floor to this
	 * side either as talker or as able to talk.
	 */
	private void completeFirstListen() {
		try {
			m_bConnected = true;        
	        Log.v(LOG_TAG, "CompleteFirstListen");
	        		//判断是否有监听需求
       	 	if (RTPConnection.getInstance().isListenPressed()) {
       			Push2TalkImpl.playBeep();
               	RTPConnection.getInstance().setTalkState(VoiceState.TALKER);
               	RTPConnection.getInstance().stopReceive();
				RTPConnection.getInstance().startRecord();
               	stopPlay();
				RTPConnection.getInstance().startSendThread();
				Log.v(LOG_TAG, "DNT Listener(ListenPressed)");
				if(RTPConnection.getInstance().pushManagerListener !=null) {
					RTPConnection.getInstance().pushManagerListener.receiveFromManager(CAN_TALK);
				}
       	 	}else {//监听按钮已经被松开                	
                // A `READY` state is left unchanged; any other state becomes `CAN_TALK`.
                if (RTPConnection.getInstance().getState() != VoiceState.READY) {
 					RTPConnection.getInstance().setTalkState(VoiceState.CAN_TALK);
                }
                Push2TalkImpl.playBeep();
                RTPConnection.getInstance().stopReceive();
				Log.d(LOG_TAG, "before StopPlay");
                stopPlay();
                Log.d(LOG_TAG, "after StopPlay");
				Log.v(LOG_TAG, "DNT Listener(ListenNoPressed)");
				if(RTPConnection.getInstance().pushManagerListener !=null) {
					RTPConnection.getInstance().pushManagerListener.receiveFromManager(CAN_TALK);
				}
       	 	}
			Log.v(LOG_TAG, "LISTENER->TALK2 from Receiver");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call starts a separate thread, and that thread does not play until `bPlay` is set.
	 */
	public void startPlayBufferVoice() {
		bStopPlayThread = false;
		Log.d(LOG_TAG, "start playBufferVoice");
		new PlayerThread().start();
	}

	//为客户端说接收语音的过程
	int pktCount=0;
	@Override
	public void receive(byte[] msg){
		try {
			pktCount++;
			bufferAlg.pktArrival();
			curTime = System.currentTimeMillis();
			Log.v(LOG_TAG,"count :"+pktCount+"TimeV:"+(curTime - lastRecv));
			lastRecv = curTime;
			Log.v(LOG_TAG, "Connected receive bytes = " + msg.length);
			if(isToggle()) {
			//当超出缓存最大值，且要播放的语音在缓存区的尾部时，将剩余的语音拷到从头,最多可以缓存m_iBufSize + frameBufferSize*2个shorts
				Log.v(LOG_TAG, " BEGIN BufSize = "+m_iBufSize+" beginoffset = "+ beginoffset+" endoffset = "+endoffset);
				
				tmpTime = System.currentTimeMillis();
				// Decodes into `writebuffer` at `endoffset` and returns the number of shorts
				// written, which moves the end of the window forward.
				int hasDecode =Push2TalkImpl.getInstance().opusDecode(msg, writebuffer, msg.length, 
											FrameSize, endoffset);
				Log.v(LOG_TAG, "opusDecode Time: " + (System.currentTimeMillis()- tmpTime));
				endoffset += hasDecode;
				// Compaction: once the end passes `m_iBufSize + frameBufferSize`, the unplayed
				// tail moves to index 0. For example, with a chunk of 1280 and a frame of 960, the
				// limit is 2240 and the buffer holds 3200, which leaves 960 shorts free for the
				// next frame.
				if (endoffset > m_iBufSize + frameBufferSize) {					
					endoffset = endoffset - beginoffset;
					System.arraycopy(writebuffer, beginoffset, writebuffer, 0, endoffset);
					beginoffset = 0;
				}
				// The test is strict, so a remainder of exactly one chunk stays in the buffer
				// until more data arrives.
				while (endoffset - beginoffset > m_iBufSize) {
					tmpTime = System.currentTimeMillis();
					short[] tempBuffer = new short[m_iBufSize];
					System.arraycopy(writebuffer, beginoffset, tempBuffer, 0, m_iBufSize);
					Log.v(LOG_TAG, "queueMessage...");
					queueMessage(tempBuffer);
					Log.v(LOG_TAG, "Play Time: " + (System.currentTimeMillis() - tmpTime));
					beginoffset += m_iBufSize;
				}
				Log.v(LOG_TAG, "EndOnePlay");
				Log.v(LOG_TAG, " END BufSize = "+m_iBufSize+" beginoffset = "+ beginoffset+" endoffset = "+endoffset);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the entries counted at the start get `clearBuffer`; the final `clear` drops any added
	 * after that count.
	 */
	public void clearQueue() {
		try {
			if(frameQueue != null) {
				int size = frameQueue.size();
				while(size > 0) {
					frameQueue.poll().clearBuffer();
					size--;
				}
				frameQueue.clear();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void queueMessage(short[] msg) {
		if(msg == null) return;
		try {
			if(delayHist == null) {
				delayHist = new DelayHist();
			}
			delayHist.now();
			FrameReceiveQueueEntity entity = new FrameReceiveQueueEntity(msg);
			// When the queue is full, the oldest chunk is dropped so the newest audio is kept.
			if(frameQueue.size() < QUEUE_CAPACITY) {
				frameQueue.add(entity);
			}else {
				frameQueue.poll().clearBuffer();
				if(frameQueue.size() < QUEUE_CAPACITY) {
					frameQueue.add(entity);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves through three states: `BUFFER` waits for enough chunks, `PLAY` writes chunks while
	 * `bPlay` is set, and `FLUSH` drains the queue after a stop request and then returns.
	 */
	private class PlayerThread extends Thread{
		private int bufferSize;
		//status - 缓冲线程缓冲状态
		private Status status = Status.BUFFER;

		//最先执行的方法
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			// Polls every 50 ms until playback is allowed or a stop is requested.
			while(!bPlay && !bStopPlayThread) {
				try {
					Thread.sleep(50L);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			//从头到尾的播放过程
			try {
				playBufferVoice();
			} catch(Exception e) {
				e.printStackTrace();
			}finally {			
				Log.d(LOG_TAG, "CompleteFirstListen");
				completeFirstListen();
			}
		}

		//播放缓冲区语音数据
		private void playBufferVoice() throws Exception {
            //一般来说这个方法是最先执行的方法
			doBuffer();
			Log.d(LOG_TAG, "Start player " + (bPlay ? "ON" : "OFF")  + " buffer: " + bufferSize);
			while(true) {
				switch(status) {
					case BUFFER:
						if(frameQueue == null) {
							if(bStopPlayThread) {
								status = Status.FLUSH;
							} else {
								Thread.sleep(30L);
							}
							continue;
						}
                        //如果不停止缓冲并且播放队列的大小小于buffer大小的话
						if(!bStopPlayThread && frameQueue.size() < bufferSize) {
							Thread.sleep(30L);
							continue;
						}
                        //开始播放
						status = Status.PLAY;
						Log.d(LOG_TAG, "Buffer full " + "bStopPlayThread=" + bStopPlayThread + " frameQueue.size=" + frameQueue.size());
						// `start` prevents a second `play()` on the track; `stopPlay` and
						// `releaseResource` clear it.
						if(!start) {
							start = true;
							m_audioTrack.play();
						}
						break;
					case PLAY:
						if(bStopPlayThread) {
							status = Status.FLUSH;
							continue;
						}
						if(bPlay) {
							play();
						} else {
							Thread.sleep(30L);
						}
						break;
					case FLUSH:
						// An empty or released queue ends the loop, which leads to
						// `completeFirstListen`.
						if(frameQueue == null || frameQueue.isEmpty()) return;
						play();
						break;
				}
			}
		}

		private void doBuffer() {
			// The jitter estimate is clamped to 180–4000 ms, divided by one chunk's duration in ms
			// and rounded up, with a floor of 2. For example, a chunk of 1280 at 16000 Hz lasts 80
			// ms, so 230 ms gives ceil(2.875) = 3 chunks.
			bufferSize = (int)Math.max(Math.ceil(Math.min(Math.max(bufferAlg.getBufLenMs(),  180), 4000) / ((m_iBufSize * 1000) / sampleRate)) , 2);
			status = Status.BUFFER;
		}

		private short[] getMessage() {
			short[] entity = null;
			try {
				if(frameQueue.isEmpty()) {
					Log.v(LOG_TAG,"No packet");
				}
				// The 30 ms timeout lets the state loop check the stop flags again when no audio
				// arrives.
				FrameReceiveQueueEntity e = frameQueue.poll(30L, TimeUnit.MILLISECONDS);
				if(e != null) entity = e.getMsg();
			} catch(Exception e) {
				e.printStackTrace();
			}
			return entity;
		}

		private void play(){
			short[] entity = getMessage();
			if(entity != null)  {
				// Always writes a whole chunk; in stream mode the write blocks until the track
				// accepts the data, which paces the thread.
				m_audioTrack.write(entity, 0, m_iBufSize);
			}
		}
	}
	
	/**
	 * Smooths the amount by which each arrival gap exceeds the expected 60 ms packet interval,
	 * along with the mean deviation of that excess.
	 */
	private class PktBufferAlg {
		private static final int VARIANCE_MULTIPLIER = 4;
		private static final long PKT_RATE = 60;
		private static final double SMOOTHING_FACTOR = 0.99302;
		private double delayEstimate = 30;
		private double delayVariance = 50;
		private long lastPktTime;
		private boolean waitForFirstPkt = true;
		
		public void pktArrival() {		
			long now = System.currentTimeMillis();
			long delta = now - lastPktTime;
			if(waitForFirstPkt) {
				waitForFirstPkt = false;
			} else {
				// Example: a 100 ms gap gives an excess of 40, and an estimate of 30 becomes
				// 0.99302 * 30 + 0.00698 * 40 ≈ 30.07.
				long deltaMinusRate = Math.max(delta - PKT_RATE, 0);
				delayEstimate = SMOOTHING_FACTOR * delayEstimate + (1 - SMOOTHING_FACTOR) * deltaMinusRate;
				// Continuing that example: |30.07 − 40| ≈ 9.93, so a variance of 50 becomes
				// 0.99302 * 50 + 0.00698 * 9.93 ≈ 49.72.
				delayVariance = SMOOTHING_FACTOR * delayVariance + (1 - SMOOTHING_FACTOR) * Math.abs(delayEstimate - deltaMinusRate);
			}
			lastPktTime = now;
		}
		
		public void stop(){
			waitForFirstPkt=true;
		}
		
		public double getBufLenMs() {
			// With the starting values this is 30 + 4 * 50 = 230 ms.
			double bufLenMs = Math.ceil(delayEstimate + VARIANCE_MULTIPLIER * delayVariance);
			Log.d(LOG_TAG, "Buffer " + bufLenMs + " d:" + delayEstimate + " v:" + delayVariance);
			
			return bufLenMs;
		}
	}
	/**
	 * Timestamps used only for the log output in `receive`.
	 */
	long lastRecv = 0, curTime = 0, tmpTime = 0;
}
