/*
 * Sets up an ice4j agent with one audio stream of one or two UDP components, harvesting candidates
 * through a STUN server whose IP and port come from Push2TalkImpl. createAgent must run before
 * startCheck, which applies the remote SDP and starts connectivity checks on a new thread. This
 * object listens for the agent's state changes. On the first COMPLETED it stores the selected
 * pairs of the first two components; TERMINATED or FAILED is reported to the UiListener as 1 or 2.
 * The completed flag is static, so all instances share it until resetCompleted clears it.
 */
package com.teltano.loochadroid.address;

import android.util.Log;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.IceProcessingState;
import org.ice4j.ice.harvest.StunCandidateHarvester;

import com.teltano.loochadroid.loader.impl.Push2TalkImpl;
import com.teltano.loochadroid.push2talk.UiListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.logging.Logger;

public class IceAgent implements PropertyChangeListener {
    private final static Logger logger = Logger.getLogger(IceAgent.class.getName());
	private static final String TAG = IceAgent.class.getSimpleName();
    				
    /**
     * Set on the first COMPLETED event and cleared only by resetCompleted.
     */
    static boolean completed = false;    
    public static int componentCount = 0;
    public final int rtpComponent = 1;
    public final int rtcpComponent = 2;
    
    private static StunCandidateHarvester harvester = null;
    /**
     * May stay null; TERMINATED and FAILED reports are then dropped.
     */
    UiListener listener = null;	

	/**
	 * These ice4j selected pairs are null until COMPLETED arrives and again after clearCandidates;
	 * rtcpPair has no getter.
	 */
	private CandidatePair rtpPair = null;
	private CandidatePair rtcpPair = null;
    public IceAgent() {
    }

    public void setListener(UiListener listener) {
        this.listener = listener;

    }
    
    public static void resetCompleted(){
    	completed = false;
    }
    
    @Override
   public void propertyChange(PropertyChangeEvent evt) {
    	logger.info("Property Change!!!!!!");
        Object newValue = evt.getNewValue();
        if (newValue == IceProcessingState.COMPLETED){    
            // A repeated COMPLETED only frees the source agent and leaves the stored candidates
            // unchanged.
            if(completed){
            	logger.info("I return a COMPLETE Message!!!!!!");
            	
                ((Agent)evt.getSource()).free();
                return;
            }
            logger.info("I get a COMPLETE Message!!!!!!");
            completed = true;
            
            // The first component's selected pair fills rtpPair and the second's rtcpPair. With a
            // single component, get(1) throws; that is caught and rtcpPair keeps its
            // previous value.
            List<Component> l = ((Agent)evt.getSource()).getStream("audio").getComponents();
            rtpPair = l.get(0).getSelectedPair();
            try{
            	rtcpPair = l.get(1).getSelectedPair();
            }
            catch(Exception e){
            	e.printStackTrace();
            }
            
            logger.info("rtp "+rtpPair.toString());
            logger.info("I get a COMPLETE Message!!!!!!");
        }
        else if(newValue == IceProcessingState.TERMINATED || 
            newValue == IceProcessingState.FAILED){
        	logger.info("I get a TERMINATED/FAILED Message!!!!!! " + completed);
            // 1 when the check had completed before, 2 when it never did
            if(completed){
                if (listener != null) {
                    listener.updateMessage(1);
                }
            }else{
            	if (listener != null) {
            	    listener.updateMessage(2);
                }
            }
            
        }
    }

    public void clearCandidates(){
    	this.rtpPair = null;
    	this.rtcpPair = null;
    }
    
    public Agent createAgent(int releasePort, int componentCount) throws Throwable {
        Agent agent = new Agent();
        // Both componentCount and harvester are static, so each createAgent call overwrites them for
        // all instances.
        this.componentCount = componentCount;
        String ip = Push2TalkImpl.getInstance().getStunServerIp();
        // The stored port string must parse as an int, or a NumberFormatException leaves
        // createAgent.
        int port = Integer.parseInt(Push2TalkImpl.getInstance().getStunServerPort());
        Log.d(TAG, "stunServerIp: "+ip + " stunServerPort: "+port);
        harvester = new StunCandidateHarvester(new TransportAddress(ip, port, Transport.UDP));
        agent.addCandidateHarvester(harvester);

        Log.d(TAG, "createAgent-createStream.");
        createStream(releasePort, "audio", agent, componentCount);
        return agent;
    }

    private IceMediaStream createStream(int releasePort, String streamNamePrefix, 
            Agent iceAgent, int componentCount) throws Throwable {
        IceMediaStream stream = iceAgent.createMediaStream(streamNamePrefix);
        Log.d(TAG, "createStream-createComponent.");
        // Each component takes a preferred port followed by a range. For example, releasePort 5000
        // gives RTP a preference of 5000 within 5000 to 5100, and the second component 5001 within
        // 5001 to 5101.
        iceAgent.createComponent(stream, Transport.UDP, releasePort, releasePort, releasePort+100);
        // Any count other than 2 gives a single component, and propertyChange then keeps the old
        // rtcpPair.
        if(componentCount == 2) {
            iceAgent.createComponent(stream, Transport.UDP, releasePort+1, releasePort+1, releasePort+101);
        }
        return stream;
    }
    
    /**
     * Returns at once; the work runs on a new thread. Each step catches its own exception, so
     * later steps still run. The listener is registered before the checks start so no state change from it is
     * missed.
     */
    public void startCheck(final Agent iceAgent, final String remoteSdp) throws Exception {

        new Thread(){ 
            public void run(){
                try {
                    // A null agent ends the thread before any step runs.
                    if(iceAgent == null) return;
                    iceAgent.addStateChangeListener(IceAgent.this);
                } catch(Exception e) { e.printStackTrace(); }
                try {
                    IceSdp.decodeSdp(iceAgent, remoteSdp);
                } catch(Exception e) { e.printStackTrace(); }
                try {
                    if(iceAgent != null){
                        iceAgent.startConnectivityEstablishment();
                    }
                } catch(Exception e) { e.printStackTrace(); }
            }
        }.start();
    }
    
    /**
     * Returns null until the first COMPLETED event has been handled.
     */
    public CandidatePair getRtpPair(){
    	return this.rtpPair;
    }
}
