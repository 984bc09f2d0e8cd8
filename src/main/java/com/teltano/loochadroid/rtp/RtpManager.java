/*
 * A single shared instance opens an RTP session on a UDP socket bound to the local port set
 * earlier. It adds one participant whose address comes from the first pair of an IceCheckPair.
 * With one component it uses the remote candidate's address and port; otherwise it uses the local
 * candidate's. setLocalPort must be called before bindRtp, or bindRtp returns null.
 */
package com.teltano.loochadroid.rtp;

import rtp.Participant;
import rtp.RtpSession;

import android.util.Log;

import com.teltano.loochadroid.address.CandidateAddress;
import com.teltano.loochadroid.address.CandidatePair;
import com.teltano.loochadroid.address.IceCheckPair;

import java.net.DatagramSocket;

public class RtpManager {
	
	private static RtpManager instance = new RtpManager();
    
    public static RtpManager getInstance(){
    	return instance;
    }
    
    /**
     * Decimal port string; stays null until setLocalPort is called.
     */
    String localPort = null;
    
    public RtpSession bindRtp(IceCheckPair checkPair, int componentCount) {
		
    	// The check pair's first pair and both of its sides must be set, or a NullPointerException
    	// follows.
    	CandidatePair pair = checkPair.getFirst();
    	CandidateAddress localCandidate = pair.getLocal();
    	CandidateAddress remoteCandidate = pair.getRemote();
    	Log.v("RTPManager", localCandidate.toString());
    	Log.v("RTPManager", remoteCandidate.toString());
    	
    	String remoteAddress = "";
    	String remotePort = "";
		
    	// The candidate type checks below have no effect on the chosen address
    	if(componentCount == 1){
    		if(localCandidate.getType().equals("host")){
    			
    		}
    		else if(localCandidate.getType().equals("prflx")){
    			
    		}
    		else if(localCandidate.getType().equals("srflx")){
    			
    		}
    		remoteAddress = remoteCandidate.getAddress();
    		remotePort = remoteCandidate.getPort();
    	}
    	else{
    		if(remoteCandidate.getType().equals("host")){
    			
    		}
    		else if(remoteCandidate.getType().equals("prflx")){
    			
    		}
    		else if(remoteCandidate.getType().equals("srflx")){
    			
    		}
    		// With two components the participant is the local candidate, so a local port of 5000
    		// yields a participant on port 5000 whatever the remote side holds.
    		remoteAddress = localCandidate.getAddress();
    		remotePort = localCandidate.getPort();
    	}
    	
    	Log.i("RTP Bind Port", "RTP:"+localPort);
        Log.i("RTP Bind Port", "RTP:"+localPort);

    	RtpSession rtpSession = null;
        // Returns null unless setLocalPort was called before and its port can be bound. The port
        // string must parse as an integer.
        if(localPort != null) {
            DatagramSocket ds = null;

            try {
                // If the port is in use or the string does not parse, the stack trace is printed
                // and null is returned with no session.
                ds = new DatagramSocket(Integer.valueOf(localPort));
            } catch(Exception e) { e.printStackTrace(); return null; }
            rtpSession = new RtpSession(ds, null);
            rtpSession.setPacketBufferLength(-1);
            // Packets are also accepted from senders that were never added as participants.
            rtpSession.setAcceptUnknownSenders(true);
            
            // The chosen port string must parse as an int.
            Participant dataChannel = new Participant(remoteAddress, Integer.parseInt(remotePort), 0);
            rtpSession.addParticipant(dataChannel);
        }
        return rtpSession;
    }
    
    public void setLocalPort(String localPort) {
        this.localPort = localPort;
    }
}
