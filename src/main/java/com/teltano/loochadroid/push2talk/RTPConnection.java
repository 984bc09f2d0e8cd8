/*
 * Coordinates a push-to-talk voice link over one RTP session. A shared RTPConnection holds the
 * Sender, Receiver, RtpSession and ControlChannel in static fields and tracks a VoiceState among
 * READY, CAN_TALK, LISTENER and TALKER. sendMsgToMainAct drives the lifecycle: TALK_CONNECTED or
 * LISTEN_CONNECTED binds the session and wires the channel, sender and receiver together,
 * LISTEN_PLAY and TALK_STARTED finish the setup, and MANAGER_EXIT_ACTIVITY tears everything down
 * through releaseAll. Once the channel starts, onReceive reacts to the peer's WTT, DNT and RDY
 * messages by switching state, starting or stopping reception, and reporting to the registered
 * PushManagerListener. A talk turn ends through delaySendStopSpeak, which later runs
 * DelayToStopSend on a Handler to hand the floor back and resume listening.
 */
package com.teltano.loochadroid.push2talk;

import rtp.RtpSession;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.teltano.loochadroid.address.IceCheckPair;
import com.teltano.loochadroid.message.AnswerListener;
import com.teltano.loochadroid.message.ControlChannel;
import com.teltano.loochadroid.message.ControlMessage;
import com.teltano.loochadroid.message.ReceiveListener;
import com.teltano.loochadroid.loader.CMessageType;
import com.teltano.loochadroid.loader.PushManagerListener;
import com.teltano.loochadroid.loader.RTPConnectionInterface;
import com.teltano.loochadroid.loader.VoiceState;
import com.teltano.loochadroid.loader.impl.Push2TalkImpl;
import com.teltano.loochadroid.rtp.RtpManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * The AnswerListener and ReceiveListener callbacks come from the ControlChannel this object
 * registers itself on in the connect cases. Most connection objects are static, so all callers
 * share one sender, receiver, session and channel.
 */
public class RTPConnection implements AnswerListener, ReceiveListener, RTPConnectionInterface 
{
    private static String LOG_TAG = RTPConnection.class.getSimpleName();
    private static RTPConnection instance = new RTPConnection();
    public static Receiver receiver = null;
    public static Sender sender = null;
    public static RtpSession rtpSession = null;
    static ControlChannel messageOperator = null;
    static UiListener uiListener = null;
    /**
     * Static and volatile so that onReceive and getState, which read it without locking, see
     * writes made by the synchronized setTalkState on other threads.
     */
    private static volatile VoiceState state = VoiceState.READY;
    /**
     * -1 when idle or after releaseAll, 1 after TALK_CONNECTED, 0 after LISTEN_CONNECTED.
     */
    static int iRoleType = -1;
    static Thread sendThread = null;
    /**
     * Gates sendControlMessage. It is set at the end of TALK_CONNECTED, before the channel starts
     * in LISTEN_CONNECTED, and again in LISTEN_PLAY. Only init clears it.
     */
    static boolean bConnected = false;
    /**
     * Built with the singleton during class initialization, so it binds to the Looper of the
     * thread that first loads RTPConnection. Android requires that thread to have a Looper, and
     * delayed stop-speak tasks run on it.
     */
    private Handler senderHandler = new Handler();
    private DelayToStopSend delayToStopSend = new DelayToStopSend();
    public Context mContext = null;
    /**
     * Milliseconds returned by sender.init(). delaySendStopSpeak waits this long before
     * DelayToStopSend runs. It stays 0 until a Sender is initialized through this class.
     */
    private int msDelayForSender = 0;
    private boolean isListenPressed = false;
    private boolean isTalkPressed = false;
    private boolean isStartAnimation = false;
    /**
     * Becomes true on TALK_STARTED or on the firing call of startAnimation. Only releaseAll clears
     * it.
     */
    private boolean isConnectedCompletely = false;
    /**
     * Text of the connected IceCheckPair, set by either connect case.
     */
    String strIpAddr = "";
    
    public void setContext(Context context) {
	mContext = context;
    }
    /**
     * All shared references are nulled first, so the check that follows always creates a new
     * Sender. The receiver stays null until a connect case. With bConnected false, control
     * messages are dropped until a connection is wired again.
     */
    public void init() {
	sendThread = null;
	receiver = null;
	sender = null;
	rtpSession = null;
	uiListener = null;
	if(sender==null)
	{
		sender = new Sender();
		//initialize
		msDelayForSender = sender.init();
	}
	bConnected = false;    
    }
    
    public static RTPConnection getInstance() {
	return instance;
    }
    /**
     * Each branch depends on both the message type and the current state. Messages of other types
     * fall through without effect.
     */
    @Override
    public void onReceive(ControlMessage cMessage) {
    	 if(state!=null)
         {	  
	         if(cMessage.getType()==CMessageType.WTT )//want talk
	         {
	        	 Log.v("RTPConnection", "WTT");
	        	 // A WTT while TALKER only reports MANAGER_DNT to the listener. The state stays
	        	 // TALKER and nothing is sent back to the peer.
	        	 if(state==VoiceState.TALKER)
	        	 {
	        		if(pushManagerListener!=null) pushManagerListener.receiveFromManager(MANAGER_DNT);
	        		Log.v("RTPConnection", "WTT Talker");
	        	 }
	        	 else if(state==VoiceState.CAN_TALK)
	        	 {
	        		 // From CAN_TALK the peer gets the floor. The state becomes LISTENER before
	        		 // reception and buffered playback start, then the UI is told and DNT is sent
	        		 // back. The reply only leaves if bConnected is true and a channel exists.
	        		 setTalkState(VoiceState.LISTENER);
	        		 receiver.startReceive();
	        		 receiver.startPlayBufferVoice();
	        		 Log.v("RTPConnection", "WTT CanTalk");	
	     		     if(pushManagerListener!=null)pushManagerListener.receiveFromManager(MANAGER_WTT);
	    	      					        		 
	        		 sendControlMessage(CMessageType.DNT);	
	        			
	            	 Log.d(LOG_TAG, "DelayToStopSend DNT");     		   	
	    	     			
	        	 }	
	        	 else if(state==VoiceState.LISTENER){Log.v("RTPConnection", "WTT Listener");}
	        	 else if(state==VoiceState.READY){Log.v("RTPConnection", "WTT Ready");}
	         }
	         else if(cMessage.getType()==CMessageType.DNT && !isTalkPressed())
	         {
	        	 Log.v("RTPConnection", "DNT");
	        	 Log.v("XXX", "Get DNT");
	        	 if(state==VoiceState.LISTENER)
	        	 {
	        		 // Only a LISTENER reacts to DNT, by stopping reception. The other states just
	        		 // log.
	        		 RTPConnection.getInstance().stopReceive();
	        		 if(isListenPressed()){
	        		 }
	        	 }
	        	 else if(state==VoiceState.CAN_TALK)
	        	 {
		        	 Log.v("RTPConnection", "DNT anTalk");	
	        	 }
	        	 else if(state==VoiceState.TALKER)
	        	 {
	        		 Log.v("RTPConnection", "DNT Talker");	 
	        	 }	
	        	 else if(state==VoiceState.READY)
	        	 {
	        	 }	
	         }
	         else if(cMessage.getType()==CMessageType.RDY )
	         {
        		 Log.v("PushControlMessage", "RDY");		        		 
	        	// RDY changes no state in any branch. Only CAN_TALK produces a UI update.
	        	if(state==VoiceState.CAN_TALK)
	        	 {
		        	 if(pushManagerListener!=null) pushManagerListener.receiveFromManager(CAN_TALK);
		        	 Log.v("Talk Command-RDY","CAN_TALK->CAN_TALK" );	
	        	 }
	        	 else if(state==VoiceState.LISTENER)
	        	 {
	        		 Log.v("Talk Command-RDY","LISTENER->LISTENER" );	
	        	 }
	        	 else if(state==VoiceState.TALKER)
	        	 {
	        		 Log.v("Talk Command-RDY","TALKER->TALKER" );	        		 	
	        	 }
	         	}
         }
    }
@Override
    public void onAnswered(ControlMessage receivedMessage) {

    }
    /**
     * The message is dropped silently when not connected or when no channel exists. This happens,
     * for example, before TALK_CONNECTED finishes or after releaseAll nulls messageOperator.
     */
    public void sendControlMessage(CMessageType messageType)
    {
    	if(bConnected)
    	{
    		if(messageOperator!=null)messageOperator.sendControl(messageType);
    	}
    }
    public boolean isConnected()
    {
    	return bConnected;
    }
    public boolean isReceiverConnected()
    {
    	return receiver.isConnected();
    }
    public void releaseAll()
    {
    	// State goes back to READY first and a pending stop-speak is dropped, then the control
    	// channel stops before the receiver and sender are released.
    	getInstance().setTalkState(VoiceState.READY);
    	senderHandler.removeCallbacks(delayToStopSend);
    	if(messageOperator!=null){
    		messageOperator.shutdown();
	        messageOperator = null;}
		iRoleType = -1;
		Log.d(LOG_TAG, "Release");
		if(receiver!=null)
		{
	        if(receiver.isToggle())
	        {
	        	Log.d(LOG_TAG, "receiver stopPlay");
	        	receiver.stopPlay();	        		        	
	        }
	        Log.d(LOG_TAG, "receiver release");
	        receiver.releaseResource();
	        receiver = null;
		}
		if(sender!=null){
			sender.stopSpeak();
			sender.releaseResource();
			sender = null;
		}
		// The session is closed, but its static reference is kept until the next connect case
		// replaces it.
		if(rtpSession!=null){
			rtpSession.close();
		}
		
		// Clearing these flags makes startAnimation need two calls again and lets onReceive act on
		// DNT. bConnected is left as is, but sendControlMessage still sends nothing because
		// messageOperator is now null.
		isListenPressed = false;
		isTalkPressed = false;
		isStartAnimation = false;
		isConnectedCompletely = false;
		Log.v("JohnDoe", "RTPConnection.releaseAll");
    }
   
    /**
     * Dispatches on the values 1, 6, 7, 8, 9, 10 and 11; any other value does nothing. It shares
     * this instance's monitor with setTalkState and the pressed-flag accessors, so the 200 ms
     * sleep below holds them all off.
     */
    public synchronized void sendMsgToMainAct(int msgType,
          IceCheckPair entity) {
        switch (msgType) {
          // Teardown order: notify the UI, stop speaking and flag the send thread to exit, pause,
          // stop reception, then releaseAll. If pushManagerListener is null, the call throws
          // inside the try. The sender steps are then skipped, but the pause and releaseAll still
          // run.
          case MANAGER_EXIT_ACTIVITY:   
                Log.v("Push2TalkMain", "ManagerExit");
                 try {
// 1. 传值给pushmanagerlistenser，让它成为stop状态
             	pushManagerListener.receiveFromManager(EXIT_ACTIVITY);
// 2. 关闭发送模块
                if (sender != null){
                	sender
                            .stopSpeak();
                	sender.setExitThread(true);
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // brief pause before stopping the receiver
                try{
                	Thread.sleep(200);	
                }catch(InterruptedException e){e.printStackTrace();}
                
                if (receiver != null)
	               receiver.stopReceive();              
               	releaseAll();
                break;
            // Only receiving stops here; nothing is released.
            case MANAGER_EXIT:   	
                Log.v("Push2TalkMain", "ManagerExit");
                 try {
    				// 1.关闭接收模块
				 		try{
                                    
                		if (receiver != null) {
				 			receiver.stopReceive();
                   		}
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
		
 						// 2. 传值给pushmanagerlistenser，让它成为stop状态
                     	pushManagerListener
					 			.receiveFromManager(EXIT_MAIN);
				} catch (Exception e) {
            		e.printStackTrace();
				}
                break;
            case TALK_CONNECTED://talk
                // Role 1 marks the talking side. The state is left unchanged until TALK_STARTED
                // sets CAN_TALK.
                iRoleType=1;
                Log.v("Push2TalkMain", "Ready to Talk");

                try {
               	try {      	
                   	 strIpAddr = entity.toString(); 
                   	
                   	rtpSession=RtpManager.getInstance().bindRtp(entity, 1);//建立RTPSession对象
                   	
                   	// The channel and both sides share this one session. The receiver also gets
                   	// channel data through addDataListener further down.
                   	messageOperator = new ControlChannel(rtpSession);
                   	messageOperator.addAnswerListener(this);
                   	messageOperator.addReceiveListener(this);
                    if(sender==null)
                    {
                    	sender = new Sender();
                    	//intialize
                    	msDelayForSender = sender.init();
                    }
                    if(receiver==null)
                    {
                    	receiver = new Receiver();
                    }
                    // init runs on every connect, even for a reused Receiver. Reception starts
                    // before SetRTPSession hands the session to either side.
                    receiver.init();
                    startReceive();
                    sender.SetRTPSession(rtpSession);//发送RTPSession对象至Sender,Receiver                            
                    receiver.SetRTPSession(rtpSession);
                    messageOperator.addDataListener(receiver);
                    
                    // The channel starts only after onReceive and the receiver are attached as
                    // listeners, so incoming messages have somewhere to go.
                    messageOperator.start();//启用控制信息接收Thread 
                    sender.setConnected(true);
                    receiver.setPlay(true);
                    // bConnected is set last, so sendControlMessage stays inert until the whole
                    // chain is wired. If any step throws, the statics assigned before it stay set
                    // and the talk ends with 13.
                    bConnected = true;
                    Log.v("RTPConnection", "Get TALK_CONNECTED");	
                }catch (Exception e)
                {
                	e.printStackTrace();
                	Log.v("Push2TalkMain", "createRTPSession error...");
                	Push2TalkImpl.getInstance().finishPushToTalk(13);
                }
                } catch (Throwable e) {
                    throw e;
                }
                break;

             // A refused listen goes straight to releaseAll without notifying the listener.
             case LISTEN_REFUSE:
            	 releaseAll();
            	 break;
            // This is the listening side; playback and sender connection wait for LISTEN_PLAY.
            case LISTEN_CONNECTED:    	
            	Log.v("RTPConnection", "Get LISTEN_CONNECTED");		
            	// Role 0 marks the listening side.
            	iRoleType=0;

                try {
	               	try {       	
	                	strIpAddr = entity.toString();
	                	rtpSession=RtpManager.getInstance().bindRtp(entity, 1);//建立RTPSession对象
	                    messageOperator = new ControlChannel(rtpSession);
	                    if(sender==null)
	                    {
	                    	sender = new Sender();
	                    	//intialize
	                    	msDelayForSender = sender.init();
	                    }
	                    if(receiver==null)
	                    {
	                    	receiver = new Receiver();
	                    }
	                    receiver.init();
	                    
	                    messageOperator.addAnswerListener(this);
	                    messageOperator.addReceiveListener(this);
	                    sender.SetRTPSession(rtpSession);//发送RTPSession对象至Sender,Receiver                            
	                    receiver.SetRTPSession(rtpSession);
	                    messageOperator.addDataListener(receiver);

	    				receiver.startReceive();
	                    
	                    // State and bConnected are set before messageOperator.start, so the first
	                    // WTT or DNT already finds LISTENER and DNT replies can go out.
	                    getInstance().setTalkState(VoiceState.LISTENER);
	    				bConnected = true;
	                    messageOperator.start();//启用控制信息接收Thread 
	                    Log.v("RTPConnection", "Get LISTEN_CONNECTED End");		
	 		        
	                }catch (Exception e)
	                {
	                	e.printStackTrace();
	                	Log.v("Push2TalkMain", "createRTPSession error...");
	                	Push2TalkImpl.getInstance().finishPushToTalk(13);
	                }
                } catch (Throwable e) {
                    throw e;
                }
                break;
                // It relies on sender and receiver from LISTEN_CONNECTED; if they are missing, the
                // exception is caught and printed.
                case LISTEN_PLAY:
                 try {
                	 Log.v("RTPConnection", "Get LISTEN_PLAY");
                	 
                	 sender.setConnected(true);
                     bConnected = true;
                     getInstance().setTalkState(VoiceState.LISTENER);
                     receiver.setPlay(true);
                     receiver.startPlayBufferVoice();
                     
            		 // LISTEN_PLAY counts as one of the two calls startAnimation needs before it
            		 // tells the UI anything.
            		 startAnimation();
            		 Log.d(LOG_TAG, "startAnimation");
                 }catch (Exception e) {
                     e.printStackTrace();
                 }                               
                 
               break;
            case TALK_STARTED://talk
            	// Without a listener the state does not change here, yet isConnectedCompletely
            	// still becomes true.
            	if(pushManagerListener!=null)
            	{
            		Log.d(LOG_TAG, "startSpeakAnimation");
                	setTalkState(VoiceState.CAN_TALK);
            		pushManagerListener.receiveFromManager(CAN_TALK);
            		pushManagerListener.receiveFromManager(START_TALK);	
            	}
    			isConnectedCompletely = true;
                   break;
                
        }
    }
    public boolean isConnectedCompletely()
    {
    	return isConnectedCompletely;
    }
    /**
     * Needs two calls after each releaseAll. The first only sets isStartAnimation. The second and
     * every later call set LISTENER, send MANAGER_WTT then START_TALK to the listener, and mark
     * the connection complete. For example, after a single LISTEN_PLAY nothing has reached the UI
     * yet.
     */
    public void startAnimation()
    {
    	if(isStartAnimation == false)
    	{
    		isStartAnimation = true;
    	}
    	else
    	{
    		if(pushManagerListener!=null)
    		{
    			Log.d(LOG_TAG, "startSpeakAnimation");
    			setTalkState(VoiceState.LISTENER);
    			pushManagerListener.receiveFromManager(MANAGER_WTT);
    			pushManagerListener.receiveFromManager(START_TALK);
    		}
        	isConnectedCompletely = true;
    	} 
    	
    }
    
    public VoiceState getState() {
	return state;
    }
    
    /**
     * Requires setContext first. Android needs FLAG_ACTIVITY_NEW_TASK when mContext is not an
     * Activity. The extras carry iType under "Type" and strUserId under "FriendId".
     */
    public void startPushToTalk(int iType, String strUserId)
    {
    	Intent intent = new Intent();
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.setClass(mContext, Push2TalkImpl.getInstance().getPush2TalkClass());
        Bundle bundle = new Bundle();
        bundle.putInt("Type", iType);
        bundle.putString("FriendId", strUserId);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }
    public void stopReceive()
    {
    	if(receiver!=null)receiver.stopReceive();
    }
    public void stopReceiverResource()
    {
    	if(receiver!=null)receiver.releaseResource();
    }
    public void startRecord()
    {
    	if(sender!=null)sender.startRecord();
    }
    /**
     * Each call starts a new thread running sender and leaves sendThread unset. With a null sender
     * the thread has no target and does nothing.
     */
    public void startSendThread()
    {
    	new Thread(sender).start();
    }
    /**
     * DelayToStopSend runs on senderHandler's thread after msDelayForSender ms. releaseAll removes
     * it if it is still pending.
     */
    public void delaySendStopSpeak()
    {
    	senderHandler.postDelayed(this.delayToStopSend, this.msDelayForSender);
    }
    /**
     * Ends a talk turn: it hands the floor back (LISTENER), stops sending, resumes receiving and
     * playback, then clears the talk-pressed flag so onReceive handles DNT again.
     */
    private class DelayToStopSend implements Runnable 
    {
    	 @Override
    	 public void run()
		 {
    		// Each of the two blocks catches its own exceptions, so a failed stopSpeak still lets
    		// buffered playback resume. The finally clears the talk-pressed flag whatever happens.
    		try {	 
                setTalkState(VoiceState.LISTENER);
                stopSpeak();
                startReceive();
                } catch (Exception e) {
                      e.printStackTrace();

                }
          try{
                Log.d("XXX", "DelayToStopSend");

       			try{
           			Log.d(LOG_TAG, "receiver:startPlayBufferVoice");
           			if(receiver == null)
           				receiver = new Receiver();
           			receiver.startPlayBufferVoice();
       				} catch (Exception e) {
       					e.printStackTrace();
       				}


			      }finally{
			    		  setTalkPressed(false);
			    	  }
			    	    
			      }
	 
    }
    public void stopSpeak()
    {
    	if(sender!=null)sender.stopSpeak();
    }
    /**
     * Returns the sender's connection flag after passing on the exit request, or false when no
     * sender exists.
     */
    public boolean setExitThread(boolean bExitThread)
    {
    	boolean flag = false;
    	if(sender!=null)
    	{    		
    		sender.setExitThread(bExitThread);
    		flag = sender.isConnected();
    	}
    	return flag;
    }
    public void startReceive()
    {
    	if(receiver!=null)receiver.startReceive();
    }
// Send
        static final int CAN_TALK = 0;
        static final int TALK = 1;
        // Listen
        public static final int LISTEN = 2;
        static final int WANT_TALK = 3;
        static final int INIT_TALK = 4;
        static final int EXIT_MAIN = 5;
        /**
         * START_TALK and TALK_CONNECTED share 6, and EXIT_ACTIVITY and LISTEN_CONNECTED share 7.
         * START_TALK and EXIT_ACTIVITY only go to pushManagerListener, while TALK_CONNECTED and
         * LISTEN_CONNECTED only serve as cases in sendMsgToMainAct. Each pair therefore lives in a
         * separate value space.
         */
        static final int TALK_CONNECTED = 6;
        static final int START_TALK = 6;
        static final int EXIT_ACTIVITY = 7;
        static final int LISTEN_CONNECTED = 7;
        static final int LISTEN_PLAY = 8;
        static final int LISTEN_REFUSE = 9;
        static final int TALK_STARTED = 10;
        /**
         * The MANAGER values are split the same way. MANAGER_EXIT and MANAGER_EXIT_ACTIVITY are
         * cases in sendMsgToMainAct, while MANAGER_WTT and MANAGER_DNT are sent to the listener.
         */
        static final int MANAGER_EXIT=1;
        static final int MANAGER_WTT=2;
        static final int MANAGER_DNT=3;
        static final int MANAGER_RDY=4;
        static final int MANAGER_ACK=5;
        static final int MANAGER_EXIT_ACTIVITY=11;
 
        /**
         * Holds a single listener, and registering another replaces it. Notifications in
         * onReceive, startAnimation and TALK_STARTED check it for null first. The two exit cases
         * call it directly inside a try.
         */
        public PushManagerListener pushManagerListener=null;
        public final static String P_WTT = "p_wtt";
        public final static String P_DNT = "p_dnt";
        public final static String P_RDY = "p_rdy";
        public final static String P_ACK = "p_ack";
        
        public void registerPushManagerListener(PushManagerListener listener)
        {
        	pushManagerListener=listener;      	
        }
        public void unregisterPushManagerListener()
        {
        	pushManagerListener=null;      	    
        }
    	/**
    	 * Logs the transition and then assigns. When the old state is none of the four values,
    	 * nothing is logged. The lock is this instance's monitor, while the field itself is static
    	 * and volatile.
    	 */
    	public synchronized void setTalkState(VoiceState state) {
    		
    		if (this.state == VoiceState.CAN_TALK) {
    			if (state == VoiceState.CAN_TALK)
    				Log.v("XXX", "CAN_TALK --> CAN_TALK");
    			else if (state == VoiceState.LISTENER)
    				Log.v("XXX", "CAN_TALK --> LISTENER");
    			else if (state == VoiceState.READY)
    				Log.v("XXX", "CAN_TALK --> READY");
    			else if (state == VoiceState.TALKER)
    				Log.v("XXX", "CAN_TALK --> TALKER");
    		} else if (this.state == VoiceState.LISTENER) {
    			if (state == VoiceState.CAN_TALK)
    				Log.v("XXX", "LISTENER --> CAN_TALK");
    			else if (state == VoiceState.LISTENER)
    				Log.v("XXX", "LISTENER --> LISTENER");
    			else if (state == VoiceState.READY)
    				Log.v("XXX", "LISTENER --> READY");
    			else if (state == VoiceState.TALKER)
    				Log.v("XXX", "LISTENER --> TALKER");
    		} else if (this.state == VoiceState.READY) {
    			if (state == VoiceState.CAN_TALK)
    				Log.v("XXX", "READY --> CAN_TALK");
    			else if (state == VoiceState.LISTENER)
    				Log.v("XXX", "READY --> LISTENER");
    			else if (state == VoiceState.READY)
    				Log.v("XXX", "READY --> READY");
    			else if (state == VoiceState.TALKER)
    				Log.v("XXX", "READY --> TALKER");
    		} else if (this.state == VoiceState.TALKER) {
    			if (state == VoiceState.CAN_TALK)
    				Log.v("XXX", "TALKER --> CAN_TALK");
    			else if (state == VoiceState.LISTENER)
    				Log.v("XXX", "TALKER --> LISTENER");
    			else if (state == VoiceState.READY)
    				Log.v("XXX", "TALKER --> READY");
    			else if (state == VoiceState.TALKER)
    				Log.v("XXX", "TALKER --> TALKER");
    		}
    		this.state = state;
    	}
    	
    	public synchronized boolean isListenPressed() {
    		return isListenPressed;
    	}
    	
    	public synchronized void setListenPressed(boolean isListenPressed) {
    		this.isListenPressed = isListenPressed;
    	}
    	
    	public synchronized boolean isTalkPressed() {
    		return isTalkPressed;
    	}
    	
    	public synchronized void setTalkPressed(boolean isTalkPressed) {
    		this.isTalkPressed = isTalkPressed;
    	}
    	
    	/**
    	 * Returns the first non-loopback address in interface enumeration order, which may be
    	 * IPv6. It returns null when none is found or when the lookup throws.
    	 */
    	public String getLocalIpAddress() {
    		try {
    			for (Enumeration<NetworkInterface> en = NetworkInterface
    					.getNetworkInterfaces(); en.hasMoreElements();) {
    				NetworkInterface intf = en.nextElement();
    				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
    						.hasMoreElements();) {
    					InetAddress inetAddress = enumIpAddr.nextElement();
    					if (!inetAddress.isLoopbackAddress()) {
    						return inetAddress.getHostAddress().toString();
    					}
    				}
    			}
    		} catch (Exception ex) {
    			Log.v(LOG_TAG, ex.toString());
    		}
    		return null;
    	}
    	/**
    	 * Text of the entity from the last connect case. It is empty before any connect, and
    	 * releaseAll leaves it unchanged.
    	 */
    	public String getRemoteIpAddress()
    	{
    		return strIpAddr;
    	}
    	/**
    	 * Does nothing before a connect case creates the receiver or after releaseAll has nulled
    	 * it.
    	 */
    	public void startPlayBufferVoice()
    	{
    		if(receiver!=null)
    			receiver.startPlayBufferVoice();
    	}

}
